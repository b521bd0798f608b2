// Stand-in for Minecraft's Gui (the in-game HUD): its chat and spectator parts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.spectator.SpectatorGui;

public class Gui {
    private final ChatComponent chat;
    private final SpectatorGui spectatorGui;
    public Gui(Minecraft mc) { chat = new ChatComponent(mc); spectatorGui = new SpectatorGui(mc); }
    public ChatComponent getChat() { return chat; }
    public SpectatorGui getSpectatorGui() { return spectatorGui; }
}
