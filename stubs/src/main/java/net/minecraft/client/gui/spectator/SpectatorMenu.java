// Stand-in for Minecraft's SpectatorMenu: closing tells its listener.
package net.minecraft.client.gui.spectator;

import net.minecraft.client.gui.components.spectator.SpectatorGui;

public class SpectatorMenu {
    private final SpectatorGui listener;
    public SpectatorMenu(SpectatorGui listener) { this.listener = listener; }
    public void exit() { listener.onSpectatorMenuClosed(this); }
}
