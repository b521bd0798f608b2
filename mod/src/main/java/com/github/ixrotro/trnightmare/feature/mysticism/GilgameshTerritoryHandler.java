/*
 * Applies the territory aura on the server once every 60 game ticks. It goes through each stored
 * territory in the ticking dimension whose owner is online, gathers living entities in a cube
 * around the centre, and keeps those the king helper places inside that owner's territory. Allies
 * regain part of their base magicule and aura and heal part of their max health. Intruders that
 * are players or Enemy mobs lose part of their current magicule, drained toward the owner.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.world.GilgameshTerritoryWorldData;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Periodic aura for Gilgamesh territory: allies regain energy and health, intruders lose magicule.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GilgameshTerritoryHandler {

    /**
     * At 20 ticks per second, 60 ticks means one pulse every three seconds.
     */
    private static final int TICK_INTERVAL = 60;
    private static final double ALLY_ENERGY_SHARE = 0.03D;
    private static final float ALLY_HEAL_SHARE = 0.05F;
    private static final double INTRUDER_DRAIN_SHARE = 0.01D;

    private GilgameshTerritoryHandler() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post evt) {
        if (!(evt.getLevel() instanceof ServerLevel level) || level.isClientSide()) {
            return;
        }
        // The game-time modulo fires at the same tick for every territory in this level, so all
        // territories pulse together.
        if (level.getGameTime() % TICK_INTERVAL != 0) {
            return;
        }

        GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(level);
        for (Map.Entry<UUID, GilgameshTerritoryWorldData.TerritoryRecord> entry : data.all()) {
            GilgameshTerritoryWorldData.TerritoryRecord territory = entry.getValue();
            // Records from other dimensions are skipped, because their coordinates do not apply in
            // this level.
            if (!territory.dimensionKey().equals(level.dimension())) {
                continue;
            }

            // The owner is looked up by the record's UUID. A territory whose owner is offline does
            // nothing until they return.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // A cube with sides of twice the radius, used only as a coarse search area;
            // inTerritoryOf decides who is really inside. For example, a centre at (0,64,0) with
            // radius 10 gives the corners (-10,54,-10) and (10,74,10).
            AABB box = new AABB(
                    territory.center().getX() - territory.radius(),
                    territory.center().getY() - territory.radius(),
                    territory.center().getZ() - territory.radius(),
                    territory.center().getX() + territory.radius(),
                    territory.center().getY() + territory.radius(),
                    territory.center().getZ() + territory.radius()
            ).inflate(0.0D);

            if (owner == null) {
                continue;
            }

            for (LivingEntity living : level.getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    LivingEntity::isAlive
            )) {
                if (!GilgameshKingHelper.inTerritoryOf(living, entry.getKey())) {
                    continue;
                }
                // The amounts scale with base maximums. For example, a base max magicule of 10000
                // gives 300, and 20 max health heals 1.
                if (GilgameshKingHelper.isTerritoryAlly(owner, living)) {
                    EnergyHelper.gainMagicule(living, EnergyHelper.getBaseMaxMagicule(living) * ALLY_ENERGY_SHARE,
                            EnergyHelper.GainType.NORMAL);
                    EnergyHelper.gainAura(living, EnergyHelper.getBaseMaxAura(living) * ALLY_ENERGY_SHARE,
                            EnergyHelper.GainType.NORMAL);
                    living.heal(living.getMaxHealth() * ALLY_HEAL_SHARE);
                } else if (living instanceof Player || living instanceof Enemy) {
                    double mp = TensuraStorages.getExistenceFrom(living).getMagicule();
                    // The drain is 1% of current magicule, so 5000 loses 50. Entities with none
                    // are skipped.
                    if (mp > 0) {
                        EnergyHelper.drainEnergy(living, owner, mp * INTRUDER_DRAIN_SHARE, false,
                                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
                    }
                }
            }
        }
    }
}
