// Stand-in for Minecraft's OutgoingChatMessage: a chat message on its way to a player.
package net.minecraft.network.chat;

public record OutgoingChatMessage(PlayerChatMessage message) {
    public static OutgoingChatMessage create(PlayerChatMessage m) { return new OutgoingChatMessage(m); }
    public Component content() { return m().decoratedContent(); }
    private PlayerChatMessage m() { return message; }
}
