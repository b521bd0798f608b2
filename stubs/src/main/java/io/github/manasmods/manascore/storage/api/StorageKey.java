// Stand-in for ManasCore's StorageKey: the id and type of a registered storage.
package io.github.manasmods.manascore.storage.api;

import net.minecraft.resources.ResourceLocation;

public record StorageKey<T extends Storage>(ResourceLocation id, Class<T> type) {}
