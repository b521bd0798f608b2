package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.races.chimerarace.ChimeraLordRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.DivineChimeraRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.GoldenChimeraRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.GreaterChimeraRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.LesserChimeraRace;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Chimera race tiers.
 */
public class NeoNightmareRaces {

    /**
     * These initializers call register as soon as the class loads, so RaceRegistry.RACES must
     * already exist by then. The races are queued in the field order shown.
     */
    public static final RegistrySupplier<ManasRace> LESSER_CHIMERA = register("lesser_chimera", LesserChimeraRace::new);
    public static final RegistrySupplier<ManasRace> GREATER_CHIMERA = register("greater_chimera", GreaterChimeraRace::new);
    public static final RegistrySupplier<ManasRace> GOLDEN_CHIMERA = register("golden_chimera", GoldenChimeraRace::new);
    public static final RegistrySupplier<ManasRace> CHIMERA_LORD = register("chimera_lord", ChimeraLordRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_CHIMERA = register("divine_chimera", DivineChimeraRace::new);

    /**
     * Every race id is placed under the "trnightmare" namespace. The typed supplier is widened to
     * ManasRace in the fields above.
     */
    private static <E extends ManasRace> RegistrySupplier<E> register(String name, Supplier<E> supplier) {
        return RaceRegistry.RACES.register(ResourceLocation.fromNamespaceAndPath("trnightmare", name), supplier);
    }

    public static void init(IEventBus modEventBus) {
        // Registration happens in this class's static initializer; calling this only loads the class.
    }
}
