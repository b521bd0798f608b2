// Stand-in for Vampirism's MinionWorldData: every lord's minion controller, per server.
package de.teamlapen.vampirism.world;

import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.management.PlayerMinionController;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class MinionWorldData {
    /**
     * Held in memory per server and never saved, unlike Vampirism's, which is saved world data.
     */
    private static final Map<MinecraftServer, MinionWorldData> DATA = new WeakHashMap<>();
    private final Map<UUID, PlayerMinionController> controllers = new HashMap<>();

    public static synchronized MinionWorldData getData(MinecraftServer server) { return DATA.computeIfAbsent(server, s -> new MinionWorldData()); }
    public static Optional<MinionWorldData> getData(Level level) { return Optional.ofNullable(level.getServer()).map(MinionWorldData::getData); }

    public PlayerMinionController getController(UUID lord) { return controllers.get(lord); }

    public PlayerMinionController getOrCreateController(FactionPlayerHandler lord) {
        PlayerMinionController c = controllers.computeIfAbsent(lord.getPlayer().getUUID(), PlayerMinionController::new);
        c.setMaxMinions(lord.getMaxMinions());
        return c;
    }
}
