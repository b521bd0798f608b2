/*
 * On every post-GUI render, finds the local player's Dragon Factor Haki skill instance, checks
 * that its boon is enabled, and reads its gauge. Only a Nether factor gets drawn: a panel with a
 * title, a floored netherite count and a fill bar. The factor's ordinal picks the color set.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DragonFactorHakiSkill;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Draws the Nether dragon factor netherite progress panel to the left of the hotbar.
 * Only shown while the Dragon Factor Haki boon is enabled and the factor is Nether.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DragonFactorHud {

    /**
     * Panel size in GUI pixels; the left and top edges are found by subtracting these from the
     * right and bottom edges.
     */
    private static final int WIDTH = 104;
    private static final int HEIGHT = 26;

    private DragonFactorHud() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Skips drawing when there is no player, when the GUI is hidden, or when any screen is
        // open, so the panel never overlaps menus.
        if (player == null || mc.options.hideGui || mc.screen != null) return;

        var instOpt = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) IntrinsicSkills.DRAGON_FACTOR_HAKI.get());
        if (instOpt.isEmpty()) return;
        ManasSkillInstance instance = instOpt.get();
        // The pattern match also binds the typed skill that isBoonEnabled needs.
        if (!(instance.getSkill() instanceof DragonFactorHakiSkill skill)) return;
        if (!skill.isBoonEnabled(instance, player)) return;

        DragonFactorHakiSkill.Gauge gauge = DragonFactorHakiSkill.gauge(instance);
        if (gauge.factor() != DragonRaceBase.DragonFactorElement.NETHER) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // Each color is ORed with 0xFF000000 below to force full opacity.
        int[] colors = VFXHelper.Colors.dragonHaki(gauge.factor().ordinal());

        // 91 is half the hotbar width, so the panel ends 34 px left of the hotbar; with guiWidth
        // 480 the right edge is 240-91-34=115 and the left edge 11.
        int rightEdge = g.guiWidth() / 2 - 91 - 34;
        int leftEdge = rightEdge - WIDTH;
        int bottom = g.guiHeight() - 4;
        int top = bottom - HEIGHT;

        double progress = gauge.netherProgress();

        UIBuilder.panel(g, leftEdge, top, rightEdge, bottom, 0xFF000000 | colors[0], 0xC00F1524);
        UIBuilder.diamond(g, leftEdge + 6, top + 6, 3, 0xFF000000 | colors[1]);
        UIBuilder.label(g, font, Component.translatable(gauge.factor().translationKey()), leftEdge + 13, top + 2, 0xFF000000 | colors[2]);
        // The count is floored, so 42.9 shows as 42.
        UIBuilder.label(g, font, Component.translatable("trnightmare.hud.dragon_factor.netherite", String.valueOf((long) Math.floor(progress))), leftEdge + 4, top + 12, 0xFFE8F2FF);

        // Progress is read as a percentage and clamped, so 150 fills the bar and -5 empties it.
        UIBuilder.progressBar(g, leftEdge + 4, bottom - 4, rightEdge - 4, bottom - 2, (float) Math.max(0.0, Math.min(1.0, progress / 100.0)), 0xFF000000 | colors[1]);
    }
}
