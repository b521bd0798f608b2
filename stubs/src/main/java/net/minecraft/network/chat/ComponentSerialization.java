// Stand-in for Minecraft's ComponentSerialization: codecs for components (stored as their JSON text).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.STRING.xmap(s -> Component.Serializer.fromJson(s, null), c -> Component.Serializer.toJson(c, null));
    /**
     * Sends the component as its JSON text in a UTF string; Minecraft's stream codecs write
     * components as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of((b, c) -> b.writeUtf(Component.Serializer.toJson(c, null)), b -> Component.Serializer.fromJson(b.readUtf(), null));
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_STREAM_CODEC;
}
