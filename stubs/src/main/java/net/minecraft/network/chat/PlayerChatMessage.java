// Stand-in for Minecraft's PlayerChatMessage: the text of a chat message.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
    public static PlayerChatMessage system(String content) { return new PlayerChatMessage(content); }
    public Component decoratedContent() { return Component.literal(signedContent); }
}
