// Stand-in for Minecraft's UserBanList: banned player profiles (kept in memory).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class UserBanList {
    private final Set<UUID> banned = new HashSet<>();
    public boolean isBanned(GameProfile p) { return banned.contains(p.getId()); }
    public void add(GameProfile p) { banned.add(p.getId()); }
    public void remove(GameProfile p) { banned.remove(p.getId()); }
    /** Kept in memory: nothing to write (the file write may fail, hence the checked exception). */
    public void save() throws java.io.IOException {}
}
