/*
 * Makes raid mobs prefer the closest player carrying the raid taunt effect. A mob counts as a raid
 * mob when its persistent data holds a UUID under any of four raid id tags, except Tensura goblin,
 * orc and lizard types. Retargeting happens in two ways: a target change the mob is about to make
 * is redirected, and every tenth tick of the mob's life its target is forced. The public helpers
 * apply and remove the effect, including a sweep of players around a raid's bounds.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/** Draws raid mobs toward the nearest player carrying the raid taunt effect. */
@EventBusSubscriber(modid = "trnightmare")
public final class RaidTauntHandler {

    /**
     * 20 * 60 * 10 is 12000 ticks, ten minutes at 20 ticks per second.
     */
    public static final int RAID_TAUNT_DURATION_TICKS = 20 * 60 * 10;

    private static final int RETARGET_INTERVAL_TICKS = 10;
    private static final double TAUNT_RANGE = 64.0;
    private static final List<String> RAID_ID_TAGS = List.of(
            "TrNightmareMonsterRaidId",
            "TrNightmareHumanRaidId",
            "TrNightmareDirewolfRaidId",
            "TrNightmareDaemonRaidId"
    );

    private RaidTauntHandler() {
    }

    public static void applyRaidTaunt(ServerPlayer player) {
        // Amplifier 0, not ambient, with particles and the icon shown.
        player.addEffect(new MobEffectInstance(
                NightmareMobEffects.RAID_TAUNT,
                RAID_TAUNT_DURATION_TICKS,
                0,
                false,
                true,
                true));
    }

    public static void removeRaidTaunt(ServerPlayer player) {
        player.removeEffect(NightmareMobEffects.RAID_TAUNT);
    }

    public static void clearRaidTaunts(ServerLevel level, BoundingBox raidBounds) {
        // The box grows the raid bounds by one block horizontally and spans the full build height,
        // so players above or below the structure are also cleared.
        AABB searchBox = new AABB(
                raidBounds.minX() - 1, level.getMinBuildHeight(), raidBounds.minZ() - 1,
                raidBounds.maxX() + 1, level.getMaxBuildHeight(), raidBounds.maxZ() + 1);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, searchBox)) {
            removeRaidTaunt(player);
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity().level().isClientSide()
                || !(event.getEntity() instanceof Mob mob)
                || !isTauntableHostileMob(mob)) {
            return;
        }

        ServerPlayer preferred = findPreferredTauntTarget(mob);
        // The event is left alone when no taunting player is in range, or when the chosen player
        // is already the new target.
        if (preferred != null && event.getNewAboutToBeSetTarget() != preferred) {
            event.setNewAboutToBeSetTarget(preferred);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // The cheap tick check runs before the tag and registry lookups, so the search happens at
        // most once every 10 ticks per mob.
        if (mob.tickCount % RETARGET_INTERVAL_TICKS != 0 || !isTauntableHostileMob(mob)) {
            return;
        }

        ServerPlayer preferred = findPreferredTauntTarget(mob);
        if (preferred != null && mob.getTarget() != preferred) {
            mob.setTarget(preferred);
        }
    }

    private static boolean isTauntableHostileMob(Mob mob) {
        if (!isRaidMob(mob)) {
            return false;
        }
        return !isRaidTauntExcluded(mob);
    }

    private static boolean isRaidMob(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        for (String raidTag : RAID_ID_TAGS) {
            // hasUUID matches only a UUID-typed entry under that key, not a string of the same
            // name.
            if (tag.hasUUID(raidTag)) {
                return true;
            }
        }
        return false;
    }

    /** Tensura goblins, orcs and lizards are left out of taunt retargeting. */
    private static boolean isRaidTauntExcluded(Mob mob) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (id == null) {
            return false;
        }

        // Only Tensura entity types can be excluded; others with matching words stay tauntable.
        if (!"tensura".equals(id.getNamespace())) {
            return false;
        }

        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("goblin")) {
            return true;
        }

        // Matches orc as a whole underscore-separated segment, so a path like sorcerer or orca is
        // not excluded.
        if (path.equals("orc")
                || path.startsWith("orc_")
                || path.endsWith("_orc")
                || path.contains("_orc_")) {
            return true;
        }

        // Lizard matches anywhere in the path, including inside a longer word.
        return path.contains("lizard");
    }

    @Nullable
    private static ServerPlayer findPreferredTauntTarget(Mob mob) {
        ServerPlayer nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        // The search area is the mob's box inflated by 64 blocks on every axis, a cube rather than
        // a sphere. Candidates must be alive, not spectating, carrying the taunt and not allied to
        // the mob.
        for (ServerPlayer player : mob.level().getEntitiesOfClass(
                ServerPlayer.class,
                mob.getBoundingBox().inflate(TAUNT_RANGE),
                candidate -> candidate.isAlive()
                        && !candidate.isSpectator()
                        && candidate.hasEffect(NightmareMobEffects.RAID_TAUNT)
                        && !mob.isAlliedTo(candidate))) {
            double distanceSq = mob.distanceToSqr(player);
            // A strict comparison keeps the first player found when two are at the same distance.
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
                nearest = player;
            }
        }

        return nearest;
    }
}
