// Stand-in for Tensura's RequestNamingKeyPacket: the client asks to name the targeted entity.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public record RequestNamingKeyPacket(int targetId) implements CustomPacketPayload {
    public static final Type<RequestNamingKeyPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_naming_key"));

    /** A target can be named by its owner, or by anyone when it is nameable and unowned. */
    public static boolean canName(LivingEntity owner, LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence.getName() != null) return false;
        return owner.getUUID().equals(existence.getPermanentOwner()) || existence.getPermanentOwner() == null && existence.isNameable();
    }

    @Override public Type<RequestNamingKeyPacket> type() { return TYPE; }
}
