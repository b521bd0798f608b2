// Stand-in for nightmareutils' MimicSkinService: the skin profile each player currently shows.
package dev.shadowako.nightmareutils.morph;

import com.mojang.authlib.GameProfile;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class MimicSkinService {
    private static final Map<Player, GameProfile> SKINS = Collections.synchronizedMap(new WeakHashMap<>());

    private MimicSkinService() {}

    public static void clearSkin(Player player) { SKINS.remove(player); }

    /** Shows the target's skin; false when neither textures nor a name could be resolved. */
    public static boolean applyPlayerSkin(Player player, UUID targetUuid, String playerName, CompoundTag textures) {
        MimicSkinProfileService.ResolvedProfile r = MimicSkinProfileService.resolveForApply(player.getServer(), targetUuid, playerName, textures);
        if (!r.hasTextures() && r.name() == null) return false;
        SKINS.put(player, MimicSkinProfileService.withTextures(r.uuid(), r.name(), r.textures()));
        return true;
    }
}
