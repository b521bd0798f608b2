/*
 * Registers twelve poison and poison-dragon spells in one deferred skill register. init attaches
 * it to the mod event bus, and spells exposes every entry on it. Eleven spells are built by their
 * own class's no-argument constructor. The venom dash is instead a configured instance of the
 * shared DragonDashMagic class, given its id, the water aspect, a poison label, the corrosion
 * damage type, a number, a selector for its settings and a supplier for the corrosion effect.
 * Holders resolve to spell instances only after the registry has been filled.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.DragonDashMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.AcidRainMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.DragonSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.HearingMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.MiasmaCloudMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonDragonFangStormMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonDragonScaleMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonDragonTwinFangMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonDragonWingMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.VenomDartMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class PoisonMagics {
   /**
    * Initialized inline, so it exists before the static block below registers the twelve spells on
    * it.
    */
   private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
   public static final DeferredHolder<ManasSkill, PoisonDragonRoarMagic> POISON_DRAGON_ROAR;
   public static final DeferredHolder<ManasSkill, PoisonDragonTwinFangMagic> POISON_DRAGON_TWIN_FANG;
   /**
    * Typed as the shared DragonDashMagic, not as a poison-specific class like its neighbours.
    */
   public static final DeferredHolder<ManasSkill, DragonDashMagic> POISON_DRAGON_VENOM_DASH;
   public static final DeferredHolder<ManasSkill, PoisonDragonScaleMagic> POISON_DRAGON_SCALE;
   public static final DeferredHolder<ManasSkill, PoisonDragonWingMagic> POISON_DRAGON_WING;
   public static final DeferredHolder<ManasSkill, HearingMagic> HEARING_MAGIC;
   public static final DeferredHolder<ManasSkill, DragonSlayerAppetiteMagic> POISON_DRAGON_APPETITE;
   public static final DeferredHolder<ManasSkill, VenomDartMagic> VENOM_DART;
   public static final DeferredHolder<ManasSkill, MiasmaCloudMagic> MIASMA_CLOUD;
   public static final DeferredHolder<ManasSkill, AcidRainMagic> ACID_RAIN;
   public static final DeferredHolder<ManasSkill, PoisonDragonForceMagic> POISON_DRAGON_FORCE;
   public static final DeferredHolder<ManasSkill, PoisonDragonFangStormMagic> POISON_DRAGON_FANG_STORM;

   /**
    * Returns all twelve holders registered here, including the venom dash and hearing spells.
    */
   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
      return SPELLS.getEntries();
   }

   public static void init(IEventBus modEventBus) {
      SPELLS.register(modEventBus);
   }

   static {
      POISON_DRAGON_ROAR = SPELLS.register("poison_dragon_roar", PoisonDragonRoarMagic::new);
      POISON_DRAGON_TWIN_FANG = SPELLS.register("poison_dragon_twin_fang", PoisonDragonTwinFangMagic::new);
      POISON_DRAGON_VENOM_DASH = SPELLS.register("poison_dragon_venom_dash", () -> {
         // The first argument repeats the registry name given to register just above.
         return new DragonDashMagic("poison_dragon_venom_dash", AspectualMagic.AspectualType.WATER, "poison", TensuraDamageTypes.CORROSION, 19, (c) -> {
            // The lambda picks the PoisonDragonDash field from the object that DragonDashMagic
            // hands it, so this spell reads its own settings from that object.
            return c.PoisonDragonDash;
         }, () -> {
            // Wrapped in a supplier, so the corrosion effect reference is looked up only when
            // DragonDashMagic asks for it, not while this spell is being built.
            return TensuraMobEffects.getReference(TensuraMobEffects.CORROSION);
         });
      });
      POISON_DRAGON_SCALE = SPELLS.register("poison_dragon_scale", PoisonDragonScaleMagic::new);
      POISON_DRAGON_WING = SPELLS.register("poison_dragon_wing", PoisonDragonWingMagic::new);
      // Registered here alongside the poison dragon spells under the id "hearing_magic".
      HEARING_MAGIC = SPELLS.register("hearing_magic", HearingMagic::new);
      // Built from the DragonSlayerAppetiteMagic class but registered as the poison dragon
      // appetite.
      POISON_DRAGON_APPETITE = SPELLS.register("poison_dragon_appetite", DragonSlayerAppetiteMagic::new);
      VENOM_DART = SPELLS.register("venom_dart", VenomDartMagic::new);
      MIASMA_CLOUD = SPELLS.register("miasma_cloud", MiasmaCloudMagic::new);
      ACID_RAIN = SPELLS.register("acid_rain", AcidRainMagic::new);
      POISON_DRAGON_FORCE = SPELLS.register("poison_dragon_force", PoisonDragonForceMagic::new);
      POISON_DRAGON_FANG_STORM = SPELLS.register("poison_dragon_fang_storm", PoisonDragonFangStormMagic::new);
   }
}
