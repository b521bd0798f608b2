/*
 * Registers a radial menu provider for the Sleigh Beggy skill during client setup and draws a Weak
 * Heart bar on the HUD. Each time the provider is asked, it rebuilds a two-group wheel, with
 * beasts and spirits. It marks familiars locked or armed from the player's skill instance through
 * SleighBeggyCombat. The HUD handler runs after the GUI is drawn and fills a bar by stored over
 * capacity. Both paths do nothing when the player lacks the skill or its mastery is negative.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy.SleighBeggyCombat;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.entity.sleighbeggy.SleighFamiliarEntity;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client entry point for Sleigh Beggy. Registers the familiar radial menu provider and draws the
 * Weak Heart resource bar beside the hotbar.
 */
public final class SleighBeggyClient {

    /**
     * Crimson accent of the wheel.
     */
    private static final int ACCENT = 0xC8303A;

    /**
     * Panel size in GUI pixels; WIDTH also pushes the panel's right edge away from the hotbar.
     */
    private static final int WIDTH = 104;
    private static final int HEIGHT = 16;

    private SleighBeggyClient() {
    }

    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork queues the registration to run on the main thread rather than during
            // parallel setup; the provider is keyed by the skill's id.
            event.enqueueWork(() -> RadialMenus.register(UniqueSkills.SLEIGH_BEGGY.getId(), new RadialMenus.Provider() {
                @Override
                public RadialMenu build(LocalPlayer player) {
                    return menu(player);
                }

                @Override
                public int holdTicks() {
                    // Floors the configured hold time at one tick, so a config value of zero or
                    // below still gives a positive hold.
                    return Math.max(1, SleighBeggyConfig.get().radialHoldTicks);
                }
            }));
        }
    }

    @Nullable
    private static RadialMenu menu(LocalPlayer player) {
        // No wheel is built while the controller reports any held mode other than 0; the same null
        // comes back when the skill is missing or its mastery is negative.
        if (RadialMenuController.heldMode() != 0) return null;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.SLEIGH_BEGGY.get()).orElse(null);
        if (instance == null || instance.getMastery() < 0) return null;

        // Beasts holds RUTH alone, while spirits holds FIRE_SPIRIT and WYRMLING; the wyrmling
        // colour matches ACCENT.
        List<RadialEntry> ring = List.of(
                group("beasts", new ItemStack(Items.BONE), 0x6A6A78,
                        List.of(entry(instance, SleighFamiliarEntity.Kind.RUTH, new ItemStack(Items.BONE), 0x8A8A98))),
                group("spirits", new ItemStack(Items.BLAZE_POWDER), 0xE8702A,
                        List.of(entry(instance, SleighFamiliarEntity.Kind.FIRE_SPIRIT, new ItemStack(Items.BLAZE_POWDER), 0xE8702A),
                                entry(instance, SleighFamiliarEntity.Kind.WYRMLING, new ItemStack(Items.FIRE_CHARGE), 0xC8303A))));
        return new RadialMenu(SleighBeggyCombat.MENU, Component.translatable("trnightmare.sleigh_beggy.radial.title"), ACCENT, ring);
    }

    /**
     * Parent entry whose label key is the radial prefix plus its id, so "beasts" becomes
     * "trnightmare.sleigh_beggy.radial.beasts".
     */
    private static RadialEntry group(String id, ItemStack icon, int color, List<RadialEntry> children) {
        return RadialEntry.builder(id, Component.translatable("trnightmare.sleigh_beggy.radial." + id))
                .icon(icon).glyph(PixelGlyph.CIRCLE).color(color).children(children).build();
    }

    private static RadialEntry entry(ManasSkillInstance instance, SleighFamiliarEntity.Kind kind, ItemStack icon, int color) {
        // Unlock state sets both the locked flag and the detail text: the shared ready key when
        // unlocked, otherwise "trnightmare.sleigh_beggy.radial.locked." plus the kind id. armed
        // highlights whichever familiar the skill has selected.
        boolean unlocked = SleighBeggyCombat.unlocked(instance, kind);
        return RadialEntry.builder(kind.id(), Component.translatable(kind.langKey()))
                .icon(icon).glyph(PixelGlyph.CIRCLE).color(color)
                .locked(!unlocked)
                .armed(SleighBeggyCombat.selected(instance) == kind)
                .detail(Component.translatable(unlocked
                        ? "trnightmare.sleigh_beggy.radial.ready"
                        : "trnightmare.sleigh_beggy.radial.locked." + kind.id()).withStyle(ChatFormatting.GRAY))
                .build();
    }

    /**
     * Subscribes on the default event bus, unlike Setup, which listens on the mod bus.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
    public static final class Hud {
        private Hud() {
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // Skips drawing when there is no player, when the HUD is hidden, or when any screen is
            // open.
            if (player == null || mc.options.hideGui || mc.screen != null) return;
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.SLEIGH_BEGGY.get()).orElse(null);
            if (instance == null || instance.getMastery() < 0) return;
            double capacity = SleighBeggyCombat.weakHeartCapacity(player);
            double stored = SleighBeggyCombat.weakHeart(instance);
            if (capacity <= 0 || stored <= 0) return; // nothing to show while empty

            // Anchored to the right of the hotbar, near the bottom of the screen.
            GuiGraphics graphics = event.getGuiGraphics();
            // 91 is half the hotbar width and 34 is a gap, so the left edge sits 125 pixels right
            // of centre; with guiWidth 480, right = 240+91+34+104 = 469 and left = 365.
            int right = graphics.guiWidth() / 2 + 91 + 34 + WIDTH;
            int left = right - WIDTH;
            int bottom = graphics.guiHeight() - 4;
            int top = bottom - HEIGHT;

            // Colours are ARGB; the border is the crimson accent at full alpha over a translucent
            // dark fill.
            UIBuilder.panel(graphics, left, top, right, bottom, 0xFFC8303A, 0xC00F1524);
            UIBuilder.diamond(graphics, left + 6, top + 6, 3, 0xFFC8303A);
            UIBuilder.label(graphics, mc.font, Component.translatable("trnightmare.hud.weak_heart"),
                    left + 13, top + 2, 0xFFE8A0A8);
            // The bar is inset 4 pixels from each side and spans the strip from bottom-4 to
            // bottom-2, below the label.
            int barLeft = left + 4;
            int barRight = right - 4;
            int barTop = bottom - 4;
            // Fill is stored/capacity capped at 1, so a stored value above capacity draws a full
            // bar; for example, 30 of 40 gives 0.75. Capacity is already known to be positive
            // here.
            UIBuilder.progressBar(graphics, barLeft, barTop, barRight, bottom - 2,
                    (float) Math.min(1.0, stored / capacity), 0xFFC8303A);
        }
    }
}
