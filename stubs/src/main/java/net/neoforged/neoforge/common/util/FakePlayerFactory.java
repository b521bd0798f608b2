// Stand-in for NeoForge's FakePlayerFactory: one server-side player per profile that no client controls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class FakePlayerFactory {
    private static final Map<GameProfile, ServerPlayer> PLAYERS = new HashMap<>();
    private FakePlayerFactory() {}

    /**
     * Keyed by profile only, unlike NeoForge, which keys by level too.
     */
    public static ServerPlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(profile, p -> new ServerPlayer(level.getServer(), level, p, net.minecraft.server.level.ClientInformation.createDefault()));
    }
}
