/*
 * Declares every ego personality the mod adds as entries of the registry whose key comes from
 * EgoAPI, all under the trnightmare namespace. Loading the class runs the field initializers, and
 * each one queues a factory in a single DeferredRegister. register then hands that register to the
 * mod event bus, so the queued factories are built when the registry event fires. The public
 * holders are the handles other code uses to reach each registered Ego after that point.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.personalities.AmnesiacEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.EndearingEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.HopefulEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.JoyfulEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.MichaelEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NeutralEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NunEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.PaladinEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.PatientEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.SadisticEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.SecretiveEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.WiseEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.EnvyEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.GluttonyEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.GreedEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.LustEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.MelancholyEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.PrideEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.SlothEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.WrathEgo;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class PersonalityRegistry {

    /**
     * This must stay declared above the holder fields. Static fields initialize in textual order,
     * and a holder initializer that ran first would call register on a null field and break class
     * loading. Where the register method sits between them does not matter.
     */
    private static final DeferredRegister<Ego> PERSONALITY = DeferredRegister.create(EgoAPI.getEgoRegistryKey(), "trnightmare");

    /**
     * Calling this method first loads the class, so every holder below has already queued its
     * entry before the register joins the bus. Pass the mod event bus here, not the game bus.
     */
    public static void register(IEventBus modEventBus) {
        PERSONALITY.register(modEventBus);
    }

    /**
     * This is the base Ego, registered under the id "empty". Its holder is typed to Ego itself,
     * while the other holders keep their subclass as the second type argument, so callers get the
     * concrete type back without a cast.
     */
    public static final DeferredHolder<Ego, Ego> DEFAULT = PERSONALITY.register("empty", Ego::new);
    /**
     * Each factory is a constructor reference, so no Ego instance exists until the registry event
     * invokes it. A holder has no value to give before then.
     */
    public static final DeferredHolder<Ego, NeutralEgo> NEUTRAL = PERSONALITY.register("neutral", NeutralEgo::new);
    public static final DeferredHolder<Ego, EndearingEgo> ENDEARING = PERSONALITY.register("endearing", EndearingEgo::new);
    public static final DeferredHolder<Ego, SadisticEgo> SADISTIC = PERSONALITY.register("sadistic", SadisticEgo::new);
    public static final DeferredHolder<Ego, NunEgo> NUN = PERSONALITY.register("nun", NunEgo::new);
    public static final DeferredHolder<Ego, PatientEgo> PATIENT = PERSONALITY.register("patient", PatientEgo::new);
    public static final DeferredHolder<Ego, PaladinEgo> PALADIN = PERSONALITY.register("paladin", PaladinEgo::new);
    public static final DeferredHolder<Ego, JoyfulEgo> JOYFUL = PERSONALITY.register("joyful", JoyfulEgo::new);
    public static final DeferredHolder<Ego, HopefulEgo> HOPEFUL = PERSONALITY.register("hopeful", HopefulEgo::new);
    public static final DeferredHolder<Ego, EnvyEgo> ENVY = PERSONALITY.register("envy", EnvyEgo::new);
    public static final DeferredHolder<Ego, GluttonyEgo> GLUTTONY = PERSONALITY.register("gluttony", GluttonyEgo::new);
    public static final DeferredHolder<Ego, GreedEgo> GREED = PERSONALITY.register("greed", GreedEgo::new);
    public static final DeferredHolder<Ego, LustEgo> LUST = PERSONALITY.register("lust", LustEgo::new);
    public static final DeferredHolder<Ego, PrideEgo> PRIDE = PERSONALITY.register("pride", PrideEgo::new);
    public static final DeferredHolder<Ego, WrathEgo> WRATH = PERSONALITY.register("wrath", WrathEgo::new);
    public static final DeferredHolder<Ego, SlothEgo> SLOTH = PERSONALITY.register("sloth", SlothEgo::new);
    /**
     * Field name, id and class do not always share a word: WISDOM maps "wisdom" to WiseEgo, and
     * JUSTICE maps "justice" to MichaelEgo. Search by id or field name rather than by class name.
     */
    public static final DeferredHolder<Ego, WiseEgo> WISDOM = PERSONALITY.register("wisdom", WiseEgo::new);
    public static final DeferredHolder<Ego, MichaelEgo> JUSTICE = PERSONALITY.register("justice", MichaelEgo::new);
    public static final DeferredHolder<Ego, AmnesiacEgo> AMNESIAC = PERSONALITY.register("amnesiac", AmnesiacEgo::new);
    public static final DeferredHolder<Ego, SecretiveEgo> SECRETIVE = PERSONALITY.register("secretive", SecretiveEgo::new);
    public static final DeferredHolder<Ego, VanityEgo> VANITY = PERSONALITY.register("vanity", VanityEgo::new);
    public static final DeferredHolder<Ego, MelancholyEgo> MELANCHOLY = PERSONALITY.register("melancholy", MelancholyEgo::new);
}
