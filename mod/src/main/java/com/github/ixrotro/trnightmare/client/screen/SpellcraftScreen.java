package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Spellcraft overview screen. The server syncs the player's {@link SpellcraftData} through
 * SpellcraftSyncPayload ({@link #onSync}); the last synced copy is kept client-side as the local
 * data SpellcraftHooks reads ({@link #localData}). The screen lists the player's points, path,
 * unlocked nodes and designed spells.
 */
public class SpellcraftScreen extends Screen {

    private static @Nullable SpellcraftData local;

    public SpellcraftScreen() {
        super(Component.translatable("trnightmare.spellcraft.title"));
    }

    /** Stores the synced data and, when {@code open}, shows (or refreshes) the screen. */
    public static void onSync(CompoundTag data, boolean open) {
        local = SpellcraftData.read(data);
        Minecraft mc = Minecraft.getInstance();
        if (open && !(mc.screen instanceof SpellcraftScreen)) {
            mc.setScreen(new SpellcraftScreen());
        }
    }

    /** The last synced data, or an empty one before any sync. */
    public static SpellcraftData localData() {
        return local != null ? local : SpellcraftData.read(new CompoundTag());
    }

    /** Forgets the synced data (on logout). */
    public static void clearLocal() {
        local = null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        SpellcraftData data = localData();
        int x = this.width / 2 - 120;
        int y = 30;
        graphics.drawString(this.font, this.title, x, y, 0xFFD8B4FF);
        y += 16;
        graphics.drawString(this.font, Component.translatable("trnightmare.spellcraft.points", data.points), x, y, 0xFFFFFFFF);
        y += 12;
        graphics.drawString(this.font, Component.translatable("trnightmare.spellcraft.path",
                data.path == null ? "-" : data.path.name()), x, y, 0xFFFFFFFF);
        y += 12;
        graphics.drawString(this.font, Component.translatable("trnightmare.spellcraft.unlocked", data.unlocked.size()), x, y, 0xFFB0B0B0);
        y += 18;
        graphics.drawString(this.font, Component.translatable("trnightmare.spellcraft.spells", data.spells.size(), data.maxSpells()), x, y, 0xFFD8B4FF);
        y += 12;
        for (SpellDesign spell : data.spells) {
            if (y > this.height - 20) break;
            graphics.drawString(this.font, " - " + (spell.name.isEmpty() ? spell.skillId : spell.name), x, y, 0xFFE0E0E0);
            y += 11;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
