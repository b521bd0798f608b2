/*
 * Registers the mod's personalities, which are Ego objects, into the Ego registry whose key comes
 * from EgoAPI, under the trnightmare namespace. Each holder pairs a registry name with a
 * constructor reference. Once register has attached the register to the mod event bus and the
 * registry event fires, each constructor is called and its holder is bound to the result. Holders
 * are typed to the concrete subclass, so callers reading NUN or WRATH get that class back without
 * a cast.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NunEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.LustEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.PrideEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.AmnesiacEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.EndearingEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.HopefulEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.JoyfulEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.MichaelEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.NeutralEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.PaladinEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.PatientEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.SadisticEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.SecretiveEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.WiseEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins.EnvyEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins.GluttonyEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins.GreedEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins.SlothEgo;
import com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins.WrathEgo;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class PersonalityRegistry {
    /**
     * Entries are added to whatever registry the key from EgoAPI names, so that registry must
     * already exist when the registry event for it fires.
     */
    private static final DeferredRegister<Ego> PERSONALITY = DeferredRegister.create(EgoAPI.getEgoRegistryKey(), "trnightmare");

    /**
     * The DEFAULT holder holds a base-class Ego under the name empty; it is the only entry here
     * that is not a subclass.
     */
    public static final DeferredHolder<Ego, Ego> DEFAULT = PERSONALITY.register("empty", Ego::new);
    /**
     * The supplier is called once at registration, so each holder yields one object shared by
     * every caller. Any state stored on a personality object is therefore seen by everyone who
     * reads that holder.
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
     * The registry name, not the class, forms the id: WISDOM holds a WiseEgo under
     * trnightmare:wisdom and JUSTICE holds a MichaelEgo under trnightmare:justice. Renaming a
     * class keeps the id, while changing the string produces a new one.
     */
    public static final DeferredHolder<Ego, WiseEgo> WISDOM = PERSONALITY.register("wisdom", WiseEgo::new);
    public static final DeferredHolder<Ego, MichaelEgo> JUSTICE = PERSONALITY.register("justice", MichaelEgo::new);
    public static final DeferredHolder<Ego, AmnesiacEgo> AMNESIAC = PERSONALITY.register("amnesiac", AmnesiacEgo::new);
    public static final DeferredHolder<Ego, SecretiveEgo> SECRETIVE = PERSONALITY.register("secretive", SecretiveEgo::new);

    /**
     * Attaches the register to the mod event bus; until the registry event fires afterwards, none
     * of the holders above is bound.
     */
    public static void register(IEventBus modEventBus){
        PERSONALITY.register(modEventBus);
    }
}
