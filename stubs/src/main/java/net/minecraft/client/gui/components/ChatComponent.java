// Stand-in for Minecraft's ChatComponent: keeps the chat lines added to it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    public ChatComponent(Minecraft mc) {}
    public void addMessage(Component c) { messages.add(c); }
}
