package com.github.ixrotro.trnightmare.ability.skill.unique;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.entity.monster.BasiliskEntity;
import io.github.manasmods.tensura.entity.monster.HoundDogEntity;
import io.github.manasmods.tensura.entity.template.GreaterSpiritEntity;
import io.github.manasmods.tensura.entity.template.subclass.IDaemon;
import io.github.manasmods.tensura.entity.template.subclass.IElementalSpirit;
import io.github.manasmods.tensura.entity.template.subclass.IOtherworlder;
import io.github.manasmods.tensura.registry.dimension.TensuraDimensions;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;

import org.jetbrains.annotations.Nullable;

/**
 * Summoner · Banishment — send what was summoned, or what shouldn't be here, back where it came from.
 *
 * <p>Summoned entities (as recorded by {@link TensuraStorages#getExistenceFrom existence}), daemons,
 * elemental and greater spirits, basilisks, hound dogs and other-worlders are dispelled. Anything else
 * is sent only to its own kind's home, judged by race or entity type name — a demon to Hell, a
 * void-being to the End, a blaze to the Nether — or refused when no home is known.
 */
public final class SummonerBanishment {

    private SummonerBanishment() {
    }

    /**
     * Banish {@code target}.
     *
     * @return whether the banishment took
     */
    public static boolean banish(LivingEntity user, LivingEntity target) {
        // Only runs server-side and only with a running server, since the destination level is
        // looked up there.
        if (!(target.level() instanceof ServerLevel world) || user.getServer() == null) return false;

        // The summoner may always send home summons; anything else must not outweigh the user.
        if (EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(user) && !isSummoned(target)) {
            fail(user, "trnightmare.skill.summoner.banish.too_strong", target);
            return false;
        }

        // Players are never discarded, even when returnable. They always take the dimension path
        // below.
        if (!(target instanceof Player) && isReturnable(target)) {
            // Returnable targets are simply dispelled.
            effects(world, target);
            notify(user, "trnightmare.skill.summoner.banish.returned", target);
            target.discard();
            return true;
        }

        // Anything else is sent to its own kind's dimension, at its scaled coordinates.
        ResourceKey<Level> home = homeOf(target);
        if (home == null) {
            fail(user, "trnightmare.skill.summoner.banish.no_home", target);
            return false;
        }
        // ResourceKeys are interned, so comparing them by identity is enough here.
        if (target.level().dimension() == home) {
            fail(user, "trnightmare.skill.summoner.banish.already_home", target);
            return false;
        }
        // This is null when the home dimension is not loaded on this server.
        ServerLevel destination = user.getServer().getLevel(home);
        if (destination == null) {
            fail(user, "trnightmare.skill.summoner.banish.no_home", target);
            return false;
        }

        // The landing spot is found before anything visible happens, so a refused spot leaves no
        // stray effects.
        BlockPos pos = safeSpot(destination, target);
        effects(world, target); // particles and sound at the origin
        // Adding +0.5 centres the target on the block. The empty relative set makes every
        // coordinate absolute.
        target.teleportTo(destination, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(),
                target.getYRot(), target.getXRot());
        destination.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.6f);
        notify(user, "trnightmare.skill.summoner.banish.sent", target);
        if (target instanceof Player pl) {
            pl.displayClientMessage(Component.translatable("trnightmare.skill.summoner.banish.banished",
                    user.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), false);
        }
        return true;
    }

    private static boolean isSummoned(LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return existence != null && existence.getSummoner() != null;
    }

    private static boolean isReturnable(LivingEntity target) {
        return isSummoned(target)
                || target instanceof IDaemon
                || target instanceof IElementalSpirit
                || target instanceof GreaterSpiritEntity
                || target instanceof BasiliskEntity
                || target instanceof HoundDogEntity
                || target instanceof IOtherworlder;
    }

    /** The dimension a thing belongs to, by its race, then its entity type; null when unknown. */
    private static @Nullable ResourceKey<Level> homeOf(LivingEntity target) {
        // Race is tried first, then entity type. A missing race becomes "", which homeFromName
        // turns away.
        String race = RaceAPI.getRaceFrom(target).getRace()
                .map(r -> r.getRaceId().getPath().toLowerCase(Locale.ROOT)).orElse("");
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath()
                .toLowerCase(Locale.ROOT);
        ResourceKey<Level> home = homeFromName(race);
        return home != null ? home : homeFromName(type);
    }

    private static @Nullable ResourceKey<Level> homeFromName(String name) {
        if (name.isEmpty()) return null;
        // This must run before the Nether check, because "archdemon" also contains "demon". The
        // matches are substrings, so any name holding these fragments counts, for example
        // "enderman" matches "ender".
        if (name.contains("daemon") || name.contains("devil") || name.contains("archdemon")) return TensuraDimensions.HELL;
        if (name.contains("void") || name.contains("ender")) return Level.END;
        if (name.contains("nether") || name.contains("gehenna") || name.contains("blaze")
                || (name.contains("demon") && !name.contains("slime"))) return Level.NETHER;
        return null;
    }

    /**
     * A standable spot near the target's scaled destination coordinates. The origin's own Y is discarded, so an
     * airborne target lands on the destination surface instead of falling from an inherited sky coordinate.
     */
    private static BlockPos safeSpot(ServerLevel destination, LivingEntity target) {
        if (destination.dimension() == Level.END) {
            // Build the obsidian platform at the End spawn point and land there.
            BlockPos platform = ServerLevel.END_SPAWN_POINT;
            // This builds the platform one block below the End spawn point, which is returned as
            // the feet position.
            EndPlatformFeature.createEndPlatform(destination, platform.below(), true);
            return platform;
        }

        // Overworld→Nether is 1/8: x = 800 lands at 100. Nether→Overworld is 8: x = 100 lands at
        // 800.
        double scale = target.level().dimensionType().coordinateScale()
                / destination.dimensionType().coordinateScale();
        int x = (int) Math.floor(target.getX() * scale);
        int z = (int) Math.floor(target.getZ() * scale);
        // The scaled value is clamped to ±29,000,000. For example, Nether 4,000,000 × 8 =
        // 32,000,000 is cut to 29,000,000.
        x = Math.max(-29_000_000, Math.min(29_000_000, x));
        z = Math.max(-29_000_000, Math.min(29_000_000, z));

        // Load the destination chunk so the block queries below see its terrain.
        destination.getChunk(x >> 4, z >> 4);
        int minY = destination.getMinBuildHeight();
        // Two below the logical top leaves room for the head block. With a Nether minY of 0 and
        // logical height 128, top is 126, under the roof.
        int top = minY + destination.getLogicalHeight() - 2;

        // Radii are 0, 4, 8, 12 and 16. Each ring checks only the 3×3 grid at offsets -r, 0 and r
        // (radius 0 checks the centre alone), and the first hit wins.
        for (int radius = 0; radius <= 16; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += Math.max(1, radius)) {
                for (int dz = -radius; dz <= radius; dz += Math.max(1, radius)) {
                    // Scanning top-down picks the highest standable spot. Stopping at minY + 2
                    // keeps the floor block at minY + 1 or above.
                    for (int y = top; y > minY + 1; y--) {
                        BlockPos candidate = new BlockPos(x + dx, y, z + dz);
                        if (standable(destination, candidate)) return candidate;
                    }
                }
            }
        }

        // This is reached only when no column passed. The chunk is already loaded from above.
        BlockPos fallback = destination.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        // A heightmap Y at minY means the column is empty, so it is not used.
        if (fallback.getY() > minY) return fallback;
        // Last resort: the scaled horizontal coordinates just above sea level.
        return new BlockPos(x, destination.getSeaLevel() + 1, z);
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        // Feet and head must be air, on a solid full-render floor holding no fluid.
        return level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()
                && level.getBlockState(feet.below()).isSolidRender(level, feet.below())
                && level.getFluidState(feet.below()).isEmpty();
    }

    private static void effects(ServerLevel level, LivingEntity target) {
        // Particle spread scales with the target's bounding box, so large targets get a wider
        // cloud.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                60, target.getBbWidth() * 0.6, target.getBbHeight() * 0.5, target.getBbWidth() * 0.6, 0.15);
        level.sendParticles(ParticleTypes.PORTAL,
                target.getX(), target.getY() + 0.2, target.getZ(),
                40, 0.8, 0.1, 0.8, 0.6);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    private static void notify(LivingEntity user, String key, LivingEntity target) {
        if (user instanceof Player pl) {
            pl.displayClientMessage(Component.translatable(key, target.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    private static void fail(LivingEntity user, String key, LivingEntity target) {
        if (user instanceof Player pl) {
            pl.displayClientMessage(Component.translatable(key, target.getDisplayName())
                    .withStyle(ChatFormatting.RED), true);
        }
    }
}
