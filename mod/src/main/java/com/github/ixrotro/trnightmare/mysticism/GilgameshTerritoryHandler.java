/*
 * Every 60 game ticks on each server level, goes through each stored territory in that level's
 * dimension and acts on living players inside it. Players the online owner counts as allies regain
 * 3% of their base max magicule as both magicule and aura, plus 5% of their max health. Every
 * other player except the owner loses 1% of current magicule, drained to the owner. A territory
 * whose owner is offline has no effect.
 */
package com.github.ixrotro.trnightmare.mysticism;

import com.github.ixrotro.trnightmare.world.GilgameshTerritoryWorldData;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Territory ally buff and hostile drain. */
public final class GilgameshTerritoryHandler {
    private static final int TICK_INTERVAL = 60;

    private GilgameshTerritoryHandler() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post evt) {
        if (!(evt.getLevel() instanceof ServerLevel level) || level.isClientSide()) {
            return;
        }
        // Runs only on ticks divisible by 60, which is once every three seconds at the standard 20
        // ticks per second.
        if (level.getGameTime() % TICK_INTERVAL != 0) {
            return;
        }

        GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(level);
        for (var entry : data.all()) {
            GilgameshTerritoryWorldData.TerritoryRecord record = entry.getValue();
            if (!record.dimensionKey().equals(level.dimension())) {
                continue;
            }

            // Null when the owner is offline, and both branches below then do nothing.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // A cube of side twice the radius around the center; it only narrows the search, and
            // inTerritoryOf makes the exact membership test.
            AABB box = new AABB(
                    record.center().getX() - record.radius(), record.center().getY() - record.radius(), record.center().getZ() - record.radius(),
                    record.center().getX() + record.radius(), record.center().getY() + record.radius(), record.center().getZ() + record.radius()
            ).inflate(0);

            for (Player player : level.getEntitiesOfClass(Player.class, box, p -> p.isAlive())) {
                if (!GilgameshKingHelper.inTerritoryOf(player, entry.getKey())) {
                    continue;
                }

                if (owner != null && GilgameshKingHelper.isTerritoryAlly(owner, player)) {
                    EnergyHelper.gainMagicule(player, EnergyHelper.getBaseMaxMagicule(player) * 0.03, EnergyHelper.GainType.NORMAL);
                    EnergyHelper.gainAura(player, EnergyHelper.getBaseMaxMagicule(player) * 0.03, EnergyHelper.GainType.NORMAL);
                    player.heal(player.getMaxHealth() * 0.05f);
                } else if (owner != null && player != owner && !GilgameshKingHelper.isTerritoryAlly(owner, player)) {
                    double current = TensuraStorages.getExistenceFrom(player).getMagicule();
                    // Players with no magicule are skipped; otherwise the drain is 1%, e.g. 10,000
                    // magicule loses 100.
                    if (current > 0) {
                        EnergyHelper.drainEnergy(player, owner, current * 0.01, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
                    }
                }
            }
        }
    }
}
