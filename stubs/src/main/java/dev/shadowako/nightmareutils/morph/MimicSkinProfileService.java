// Stand-in for nightmareutils' MimicSkinProfileService: skin textures as NBT, and game profiles carrying them.
package dev.shadowako.nightmareutils.morph;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class MimicSkinProfileService {
    public record ResolvedProfile(UUID uuid, String name, CompoundTag textures) {
        public boolean hasTextures() { return textures != null && !textures.isEmpty(); }
    }

    private MimicSkinProfileService() {}

    /** The "textures" property of the profile as {value, signature}; empty when it has none. */
    public static CompoundTag encodeTextures(GameProfile profile) {
        CompoundTag tag = new CompoundTag();
        if (profile == null) return tag;
        for (Property p : profile.getProperties().get("textures")) {
            tag.putString("value", p.value());
            if (p.signature() != null) tag.putString("signature", p.signature());
        }
        return tag;
    }

    /** Uses the given textures, else those of the online player with that id. */
    public static ResolvedProfile resolveForApply(MinecraftServer server, UUID uuid, String name, CompoundTag textures) {
        if ((textures == null || textures.isEmpty()) && server != null && uuid != null) {
            var online = server.getPlayerList().getPlayer(uuid);
            if (online != null) {
                textures = encodeTextures(online.getGameProfile());
                if (name == null) name = online.getGameProfile().getName();
            }
        }
        return new ResolvedProfile(uuid, name, textures == null ? new CompoundTag() : textures);
    }

    public static GameProfile withTextures(UUID uuid, String name, CompoundTag textures) {
        GameProfile profile = new GameProfile(uuid == null ? UUID.randomUUID() : uuid, name == null ? "" : name);
        if (textures != null && textures.contains("value")) {
            profile.getProperties().put("textures", new Property("textures", textures.getString("value"), textures.contains("signature") ? textures.getString("signature") : null));
        }
        return profile;
    }
}
