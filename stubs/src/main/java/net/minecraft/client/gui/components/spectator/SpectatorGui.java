// Stand-in for Minecraft's SpectatorGui: the spectator menu open, if any.
package net.minecraft.client.gui.components.spectator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.spectator.SpectatorMenu;

public class SpectatorGui {
    public SpectatorMenu menu;
    public SpectatorGui(Minecraft mc) {}
    public void onSpectatorMenuClosed(SpectatorMenu m) { menu = null; }
}
