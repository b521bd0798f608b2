// Stand-in for Minecraft's Gui (the in-game HUD): its chat and spectator parts, and its layers drawn between NeoForge's
// RenderGuiEvent.Pre and Post (the game's own layers draw nothing here).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.spectator.SpectatorGui;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final ChatComponent chat;
    private final SpectatorGui spectatorGui;
    public Gui(Minecraft mc) { chat = new ChatComponent(mc); spectatorGui = new SpectatorGui(mc); }
    public ChatComponent getChat() { return chat; }
    public SpectatorGui getSpectatorGui() { return spectatorGui; }
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) return;
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }
}
