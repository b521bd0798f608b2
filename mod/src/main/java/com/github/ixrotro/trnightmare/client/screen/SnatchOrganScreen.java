/*
 * Shows a centred panel with one button per organ, labelled with the organ's translated name and
 * its chance to one decimal and coloured by threshold; a click or number key sends a
 * SnatchOrganSelectPacket with the skill id, entity id and organ index, then closes the screen.
 * open() builds the screen and makes it current, and init() lays out the panel and buttons from
 * organCount(). renderBackground draws the dim, border and panel fill from bounds that init()
 * computes, and render draws the title, target and hint lines over the buttons.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.unique.snatch.Organ;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.SnatchOrganSelectPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Snatch organ picker: one button per organ with its colour-coded success chance;
 * a number key or a click chooses.
 */
public class SnatchOrganScreen extends Screen {

    private static final int BUTTON_W = 170;
    private static final int ROW_H = 22;
    private static final int PADDING = 10;
    private static final int HEADER_H = 30;

    private final ResourceLocation skillId;
    private final int entityId;
    private final String targetName;
    /** Chance per listed organ, parallel to the button order. */
    private final float[] chances;

    private int panelLeft, panelTop, panelWidth, panelHeight;

    private SnatchOrganScreen(ResourceLocation skillId, int entityId, String targetName, float[] chances) {
        super(Component.translatable("trnightmare.snatch.organ_menu.title"));
        this.skillId = skillId;
        this.entityId = entityId;
        this.targetName = targetName;
        this.chances = chances;
    }

    public static void open(ResourceLocation skillId, int entityId, String targetName, float[] chances) {
        Minecraft.getInstance().setScreen(new SnatchOrganScreen(skillId, entityId, targetName, chances));
    }

    /** Organs beyond either the sent chances or this client's organ list get no button. */
    private int organCount() {
        return Math.min(chances.length, Organ.count());
    }

    @Override
    protected void init() {
        int count = organCount();
        panelWidth = BUTTON_W + PADDING * 2;
        // Header, one row per organ, and two paddings, the lower one holding the hint drawn at
        // panelTop + panelHeight - 12; for 3 organs this is 30 + 66 + 20 = 116 pixels.
        panelHeight = HEADER_H + count * ROW_H + PADDING + PADDING;
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;
        int by = panelTop + HEADER_H;
        for (int i = 0; i < count; i++) {
            Organ organ = Organ.byIndex(i);
            // A null organ leaves its row empty, but later buttons keep their own index, so a
            // button's row always matches its organ index.
            if (organ == null) continue;
            // The lambda needs an effectively final copy of the loop index.
            final int index = i;
            float chance = chances[i];
            // Locale.ROOT keeps a dot as the decimal sign in any client locale, so a chance of 42
            // reads "42.0".
            Component label = Component.translatable("trnightmare.snatch.organ_menu.entry",
                            Component.translatable(organ.langKey()),
                            String.format(Locale.ROOT, "%.1f", chance))
                    .withStyle(Style.EMPTY.withColor(chanceColour(chance)));
            // Buttons are 20 high in 22-pixel rows, which leaves a 2-pixel gap between them.
            addRenderableWidget(Button.builder(label, b -> choose(index))
                    .bounds(panelLeft + PADDING, by + i * ROW_H, BUTTON_W, 20)
                    .build());
        }
    }

    /** ≥50% green / ≥20% yellow / below red — threshold colours, no meter. */
    private static int chanceColour(float chance) {
        // The thresholds read chance as a percentage: 50 is green, 35 is yellow and 19.9 is red.
        if (chance >= 50f) return 0x7CFC7C;
        if (chance >= 20f) return 0xFFD966;
        return 0xFF7B7B;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x50000000);
        graphics.fill(panelLeft - 1, panelTop - 1, panelLeft + panelWidth + 1, panelTop + panelHeight + 1, 0xFF8A1C1C);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xE0140A0A);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The superclass call draws the background and buttons first, so the text below lands on
        // top of the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
        int cx = panelLeft + panelWidth / 2;
        graphics.drawCenteredString(font, title, cx, panelTop + 6, 0xFFE8B04A);
        graphics.drawCenteredString(font,
                Component.translatable("trnightmare.snatch.organ_menu.target", targetName), cx, panelTop + 17, 0xFFD0D0D0);
        graphics.drawCenteredString(font, Component.translatable("trnightmare.snatch.organ_menu.hint"),
                cx, panelTop + panelHeight - 12, 0xFF909090);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes for 1 through 9 run in sequence, so key 1 gives index 0. The 0 key and
        // keys below it give a negative index and fall through to the default handling.
        int index = keyCode - GLFW.GLFW_KEY_1;
        if (index >= 0 && index < organCount()) {
            choose(index);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void choose(int organIndex) {
        // The packet carries only the index; the server is left to resolve which organ it means.
        NightmareNetwork.sendToServer(new SnatchOrganSelectPacket(skillId, entityId, organIndex));
        onClose();
    }
}
