// Stand-in for Tensura's RequestNamingMenuPacket: the client sends the chosen name and naming strength.
package io.github.manasmods.tensura.network.c2s;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestNamingMenuPacket(int targetId, String name, NamingType namingType) implements CustomPacketPayload {
    public enum NamingType { LOW, MEDIUM, HIGH }
    public static final Type<RequestNamingMenuPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_naming_menu"));

    /** Gives the target (the namer itself when null) the name on the server side. */
    public static void name(net.minecraft.world.entity.player.Player namer, @org.jetbrains.annotations.Nullable net.minecraft.world.entity.LivingEntity target, NamingType type, String name) {
        net.minecraft.world.entity.LivingEntity named = target == null ? namer : target;
        var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(named);
        existence.setName(name);
        if (target != null) existence.setPermanentOwner(namer.getUUID());
        existence.markDirty();
    }

    @Override public Type<RequestNamingMenuPacket> type() { return TYPE; }
}
