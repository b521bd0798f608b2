/*
 * Registers the thirteen spells from the time package as skills under the trnightmare namespace.
 * Class loading runs the holder initialisers in order, each adding a DeferredHolder to SPELLS.
 * init then attaches SPELLS to the mod event bus, so the registry event invokes each constructor
 * reference and binds the holder to the resulting spell. spells() returns those holders for code
 * that handles the whole set. Resolving any holder with get() only works once that event has
 * completed.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.time.AccelerateMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.ChronoLockMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.ChronoanastasisMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.EntropyMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.FutureGlimpseMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.GrigoraMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.OverTimeMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.RewindMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.StoppedWorldMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.TempoFieldMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.TemporalEchoMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.TimeReserveMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.TimeStealMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class TimeMagics {
    /**
     * Needs to stay above the thirteen holder fields: Java initialises static fields in textual
     * order, so a holder placed above it would call register on null and class loading would fail.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        // The returned holders carry ids such as trnightmare:accelerate, formed from the namespace
        // given to SPELLS and each path string below.
        return SPELLS.getEntries();
    }

    /**
     * Each path must be unique within the namespace; DeferredRegister refuses a duplicate name.
     */
    public static final DeferredHolder<ManasSkill, AccelerateMagic> ACCELERATE = SPELLS.register("accelerate", AccelerateMagic::new);
    public static final DeferredHolder<ManasSkill, TempoFieldMagic> TEMPO_FIELD = SPELLS.register("tempo_field", TempoFieldMagic::new);
    public static final DeferredHolder<ManasSkill, ChronoLockMagic> CHRONO_LOCK = SPELLS.register("chrono_lock", ChronoLockMagic::new);
    public static final DeferredHolder<ManasSkill, RewindMagic> REWIND = SPELLS.register("rewind", RewindMagic::new);
    public static final DeferredHolder<ManasSkill, TemporalEchoMagic> TEMPORAL_ECHO = SPELLS.register("temporal_echo", TemporalEchoMagic::new);
    public static final DeferredHolder<ManasSkill, EntropyMagic> ENTROPY = SPELLS.register("entropy", EntropyMagic::new);
    public static final DeferredHolder<ManasSkill, StoppedWorldMagic> STOPPED_WORLD = SPELLS.register("stopped_world", StoppedWorldMagic::new);
    public static final DeferredHolder<ManasSkill, TimeStealMagic> TIME_STEAL = SPELLS.register("time_steal", TimeStealMagic::new);
    public static final DeferredHolder<ManasSkill, TimeReserveMagic> TIME_RESERVE = SPELLS.register("time_reserve", TimeReserveMagic::new);
    public static final DeferredHolder<ManasSkill, GrigoraMagic> GRIGORA = SPELLS.register("grigora", GrigoraMagic::new);
    public static final DeferredHolder<ManasSkill, ChronoanastasisMagic> CHRONOANASTASIS = SPELLS.register("chronoanastasis", ChronoanastasisMagic::new);
    public static final DeferredHolder<ManasSkill, FutureGlimpseMagic> FUTURE_GLIMPSE = SPELLS.register("future_glimpse", FutureGlimpseMagic::new);
    public static final DeferredHolder<ManasSkill, OverTimeMagic> OVER_TIME = SPELLS.register("over_time", OverTimeMagic::new);

    public static void init(IEventBus modEventBus) {
        // Call once during mod construction; attaching the same register to a second bus is
        // rejected.
        SPELLS.register(modEventBus);
    }
}
