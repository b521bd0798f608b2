// Stand-in for Minecraft's ChatType: the kind of a chat message and who sent it.
package net.minecraft.network.chat;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public record ChatType(String translationKey) {
    public static final ResourceKey<Registry<ChatType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("chat_type"));
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace("chat"));
    /**
     * The Bound keeps the key itself. The game instead looks the key up in the sender's registries
     * and keeps the resulting holder.
     */
    public static Bound bind(ResourceKey<ChatType> type, Entity sender) { return new Bound(type, sender.getDisplayName()); }
    public record Bound(ResourceKey<ChatType> type, Component name) {}
}
