// Stand-in for nightmareutils' PlayerWorldProfileSavedData: each player's saved profile (name, data) per server, in memory.
package dev.shadowako.nightmareutils.service;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class PlayerWorldProfileSavedData {
    private static final Map<MinecraftServer, PlayerWorldProfileSavedData> DATA = new WeakHashMap<>();
    private final CompoundTag profiles = new CompoundTag();

    public static synchronized PlayerWorldProfileSavedData get(MinecraftServer server) { return DATA.computeIfAbsent(server, s -> new PlayerWorldProfileSavedData()); }

    /** The stored profile, or null when the player has none. */
    public CompoundTag getProfile(UUID id) { return profiles.contains(id.toString()) ? profiles.getCompound(id.toString()) : null; }
    public void setProfile(UUID id, CompoundTag profile) { profiles.put(id.toString(), profile); }
    public CompoundTag getRawProfiles() { return profiles; }
}
