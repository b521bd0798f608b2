/*
 * Holds static NeoForge bus handlers that tie the Flame Alchemist pieces to server events. Server
 * start registers the radial menu callback. Each server tick drives FlameMethods, and each server
 * level runs a FlameTerrain scan every fifth game tick. Splashed water potions and water-type
 * damage soak the gloves of players for whom FlameAlchemistSkill.instance is non-null. Logout and
 * respawn drop that player's casting and glove state, and server stop empties every store and
 * restores terrain in the loaded levels.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;
import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Event glue for the Flame Alchemist skill: wheel registration, server and level ticks,
 * soaking the gloves with water, and cleanup on logout, respawn and server stop.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FlameEvents {
    private FlameEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The handler is registered on each server start, before any player can pick from the
        // FlameCasting menu.
        RadialSelectHandlers.register(FlameCasting.MENU, FlameCasting::select);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        FlameMethods.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        //terrain scan every 5 ticks
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only game times divisible by 5 run the scan. At times 100 to 105, only 100 and 105 scan.
        // Client levels return before this check.
        if (level.getGameTime() % 5L == 0L) FlameTerrain.tick(level);
    }

    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        //a splashed water bottle soaks every Flame Alchemist near the impact point
        if (!(event.getProjectile() instanceof ThrownPotion potion)) return;
        if (!(potion.level() instanceof ServerLevel level)) return;

        // A thrown potion item with no contents component falls back to EMPTY, which fails the
        // water test below, so it is ignored.
        PotionContents contents = potion.getItem().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (!contents.is(Potions.WATER)) return;

        Vec3 at = event.getRayTraceResult().getLocation();
        // The radius never drops below 0.5, so a config value of 0 still soaks players right at
        // the impact.
        double radius = Math.max(0.5D, FlameAlchemistConfig.get().splashRadius);
        // The search box is a cube reaching radius blocks along each axis from the impact point.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(radius))) {
            ManasSkillInstance instance = FlameAlchemistSkill.instance(player);
            // The distance is measured from the player's feet. The extra block lets in players who
            // were caught by the box but whose feet sit a little beyond radius. For example, with
            // radius 2 a player whose feet are 2.8 blocks away is still soaked.
            if (instance != null && player.position().distanceTo(at) <= radius + 1.0D) {
                FlameGloves.soak(player, instance);
            }
        }
    }

    /** Water-element damage soaks the gloves of a Flame Alchemist. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only these three water damage types soak the gloves. The damage is not cancelled, so the
        // soak comes in addition to it.
        if (!event.getSource().is(TensuraDamageTypes.WATER_ELEMENTAL)
                && !event.getSource().is(TensuraDamageTypes.WATER_BLADE)
                && !event.getSource().is(TensuraDamageTypes.WATER_BREATH)) return;
        ManasSkillInstance instance = FlameAlchemistSkill.instance(player);
        if (instance != null) FlameGloves.soak(player, instance);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This is the same per-player cleanup as forgetting the skill, so a returning player
        // starts with no half-finished cast.
        FlameCasting.clear(event.getEntity());
        FlameGloves.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // On respawn, the pre-death cast and glove state are discarded.
        FlameCasting.clear(event.getEntity());
        FlameGloves.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The casting, method and glove stores are emptied for all players before terrain is
        // restored level by level.
        FlameCasting.clearAll();
        FlameMethods.clearAll();
        FlameGloves.clearAll();
        //restore what is loaded; the rest stays in the saved data
        for (ServerLevel level : event.getServer().getAllLevels()) FlameTerrain.restoreLoaded(level);
    }
}
