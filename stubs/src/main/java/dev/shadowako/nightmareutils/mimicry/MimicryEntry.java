// Stand-in for nightmareutils' MimicryEntry: one stored mimicry (who or what was copied, with its skills).
package dev.shadowako.nightmareutils.mimicry;

import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record MimicryEntry(String key, String kind, String displayName, ResourceLocation raceId, ResourceLocation entityTypeId, int variant,
                           UUID targetUuid, String playerName, CompoundTag playerSkinTextures, boolean slim, float targetMaxHealth, boolean locked,
                           CompoundTag entityNbt, List<ResourceLocation> intrinsics, List<ResourceLocation> extras, List<ResourceLocation> commons,
                           List<ResourceLocation> resistances) {}
