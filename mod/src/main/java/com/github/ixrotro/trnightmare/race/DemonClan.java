package com.github.ixrotro.trnightmare.race;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanBonusConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.LowerClassDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.MidClassDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.commandment.HellRizerRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.commandment.TenCommandmentRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight.DemonKnightRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight.KnightBlackRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal.DemonPrinceRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal.RoyalDemonRace;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for resolving the Demon Clan tier of an entity (player, summon, etc.), its
 * demon-heart counts and whether it stands in darkness.
 */
public final class DemonClan {

    /** Not a demon (or unresolved). */
    public static final int NOT_DEMON = -1;

    /** The demon Hell dimension. */
    private static final ResourceKey<Level> HELL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("tensura", "hell"));

    /**
     * Static helpers only; never instantiated.
     */
    private DemonClan() {
    }

    /** The race of {@code entity}, or {@code null} if it has none. */
    @Nullable
    private static ManasRace race(LivingEntity entity) {
        // An entity without a race yields null. Every instanceof check below then fails, so tier()
        // gives NOT_DEMON and maxHearts() gives 0.
        Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(entity).getRace();
        return race.map(ManasRaceInstance::getRace).orElse(null);
    }

    /**
     * The demon tier of {@code entity}: 0 = Lower Demon, 1 = Mid Demon, 2 = High Demon,
     * 3 = Demon Knight / Ten Commandment / Hell Rizer / Royal Demon, 4 = Black Knight / Demon Prince
     * — or {@link #NOT_DEMON} if they're not a demon race.
     */
    public static int tier(LivingEntity entity) {
        ManasRace race = race(entity);
        // Checks run from the highest tier down and the first match wins. If one of these race
        // classes extends another, reordering would change the tier returned.
        if (race instanceof KnightBlackRace || race instanceof DemonPrinceRace) {
            return 4;
        }
        if (race instanceof DemonKnightRace || race instanceof TenCommandmentRace
                || race instanceof HellRizerRace || race instanceof RoyalDemonRace) {
            return 3;
        }
        if (race instanceof HighClassDemonRace) {
            return 2;
        }
        if (race instanceof MidClassDemonRace) {
            return 1;
        }
        if (race instanceof LowerClassDemonRace) {
            return 0;
        }
        return NOT_DEMON;
    }

    /** True if {@code entity} is a Demon Prince. */
    public static boolean isPrince(LivingEntity entity) {
        return race(entity) instanceof DemonPrinceRace;
    }

    /** True if {@code entity} is a Royal Demon. */
    public static boolean isRoyal(LivingEntity entity) {
        return race(entity) instanceof RoyalDemonRace;
    }

    /**
     * The race's maximum demon-heart count, taken per race from {@link DemonClanBonusConfig}; 0 for
     * non-demons or when the heart system is disabled. The current count may be lower ({@link #hearts}).
     */
    public static int maxHearts(LivingEntity entity) {
        DemonClanBonusConfig cfg = DemonClanBonusConfig.get();
        // With hearts disabled every entity reports 0, so hearts() also returns 0 whatever is
        // stored.
        if (!cfg.heartsEnabled) {
            return 0;
        }
        ManasRace race = race(entity);
        int hearts;
        // First match wins, so keep this order when adding races that share a class hierarchy.
        if (race instanceof DemonPrinceRace) {
            hearts = cfg.demonPrinceHearts;
        } else if (race instanceof RoyalDemonRace) {
            hearts = cfg.royalDemonHearts;
        } else if (race instanceof KnightBlackRace) {
            hearts = cfg.knightBlackHearts;
        } else if (race instanceof DemonKnightRace) {
            hearts = cfg.demonKnightHearts;
        } else if (race instanceof TenCommandmentRace) {
            hearts = cfg.tenCommandmentHearts;
        } else if (race instanceof HellRizerRace) {
            hearts = cfg.hellRizerHearts;
        } else if (race instanceof HighClassDemonRace) {
            hearts = cfg.highClassHearts;
        } else if (race instanceof MidClassDemonRace) {
            hearts = cfg.midClassHearts;
        } else if (race instanceof LowerClassDemonRace) {
            hearts = cfg.lowerClassHearts;
        } else {
            hearts = 0;
        }
        // A negative config value is treated as 0.
        return Math.max(0, hearts);
    }

    /** True if {@code entity} is in the Nether or Hell, or at a light level at/below {@code lightLevel}. */
    public static boolean inDarkness(LivingEntity entity, int lightLevel) {
        Level level = entity.level();
        // ResourceKey.create interns its keys, so == matches the vanilla Nether key and HELL.
        // These dimensions count as dark at any light level.
        if (level.dimension() == Level.NETHER || level.dimension() == HELL) {
            return true;
        }
        // Inclusive bound: with lightLevel 7, a position at light 7 counts as dark.
        return level.getMaxLocalRawBrightness(entity.blockPosition()) <= lightLevel;
    }

    // --- Demon-heart state -----------------------------------------------------------------------
    // The current heart count and regrow progress persist in the entity's persistent-data attachment.

    private static final String HEARTS_KEY = "trnightmare_demon_hearts";
    private static final String REGROW_KEY = "trnightmare_demon_heart_regrow";

    private static CompoundTag data(LivingEntity entity) {
        // Setters change this tag and then hand it back through setData, so every write goes
        // through the attachment API.
        return entity.getData(NightmareAttachments.PERSISTENT_DATA);
    }

    /** The entity's current demon-heart count. Defaults to the max (full hearts) if never set; capped
     *  to the max so a lowered config max never overshoots. */
    public static int hearts(LivingEntity entity) {
        int max = maxHearts(entity);
        CompoundTag data = data(entity);
        // A missing key means full hearts. A stored value is clamped to [0, max]. Example: stored
        // 5 with max 3 gives 3; stored -2 gives 0.
        return data.contains(HEARTS_KEY) ? Math.min(max, Math.max(0, data.getInt(HEARTS_KEY))) : max;
    }

    public static void setHearts(LivingEntity entity, int hearts) {
        CompoundTag data = data(entity);
        // Only the lower bound is enforced on write. A stored 5 survives a max drop to 3 and shows
        // again if the max returns to 5.
        data.putInt(HEARTS_KEY, Math.max(0, hearts));
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    /** Ticks accumulated toward regrowing the next destroyed heart. */
    public static int regrowProgress(LivingEntity entity) {
        // A missing key reads as 0, which means no regrow progress.
        return data(entity).getInt(REGROW_KEY);
    }

    public static void setRegrowProgress(LivingEntity entity, int ticks) {
        CompoundTag data = data(entity);
        // Negative tick counts are stored as 0.
        data.putInt(REGROW_KEY, Math.max(0, ticks));
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }
}
