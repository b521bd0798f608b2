// Stand-in for Tensura's OpenSpatialStorageMenuPayload: tells the client to open a storage menu of a skill.
package io.github.manasmods.tensura.network.s2c;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSpatialStorageMenuPayload(StorageType storageType, int containerId, int size, int maxStackSize, int page, int entityId, ResourceLocation skillId) implements CustomPacketPayload {
    public enum StorageType { SPATIAL_STORAGE, REPEAT_CRAFTING, REFINING }
    public static final Type<OpenSpatialStorageMenuPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "open_spatial_storage_menu"));

    @Override public Type<OpenSpatialStorageMenuPayload> type() { return TYPE; }
}
