/*
 * Builds the maker spell registry: for every maker element it registers one spell per fixed form
 * (lance, shield, hammer, floor, cannon), one per technique kind, and one molding spell per mold
 * beast species, plus three standalone ice molding spells. Every entry goes into one deferred
 * register that init attaches to the mod event bus. The public maps, keyed by element, technique
 * kind or species, are unmodifiable EnumMaps of holders. The per-element getters collect the
 * holders of one element from those maps, and ice also adds the three standalone ice moldings.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.maker.IceMoldDragon;
import com.github.ixrotro.trnightmare.ability.magic.maker.IceMoldEagles;
import com.github.ixrotro.trnightmare.ability.magic.maker.IceMoldTiger;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeCannon;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeElement;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeFloor;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeHammer;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeLance;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeMagic;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeShield;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeTechnique;
import com.github.ixrotro.trnightmare.ability.magic.maker.MoldTechnique;
import com.github.ixrotro.trnightmare.entity.maker.MoldBeastEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MakerMagics {
   /**
    * Must stay above the map fields: static initializers run in textual order and forms,
    * techniques and moldings all register on SPELLS, so moving it lower would leave it null when
    * they run.
    */
   private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
   /**
    * Each form map holds one holder per MakeElement value, registered under the id
    * element.spellId(form).
    */
   public static final Map<MakeElement, DeferredHolder<ManasSkill, MakeLance>> LANCE = forms("lance", MakeLance::new);
   public static final Map<MakeElement, DeferredHolder<ManasSkill, MakeShield>> SHIELD = forms("shield", MakeShield::new);
   public static final Map<MakeElement, DeferredHolder<ManasSkill, MakeHammer>> HAMMER = forms("hammer", MakeHammer::new);
   public static final Map<MakeElement, DeferredHolder<ManasSkill, MakeFloor>> FLOOR = forms("floor", MakeFloor::new);
   public static final Map<MakeElement, DeferredHolder<ManasSkill, MakeCannon>> CANNON = forms("cannon", MakeCannon::new);
   /**
    * Nested map of technique kind to element to holder; each kind's inner map is built by forms
    * with that kind's form name.
    */
   public static final Map<MakeTechnique.Kind, Map<MakeElement, DeferredHolder<ManasSkill, MakeTechnique>>> TECHNIQUES = techniques();
   public static final DeferredHolder<ManasSkill, IceMoldEagles> ICE_MOLDING_EAGLES = SPELLS.register("ice_molding_eagles", IceMoldEagles::new);
   public static final DeferredHolder<ManasSkill, IceMoldTiger> ICE_MOLDING_TIGER = SPELLS.register("ice_molding_tiger", IceMoldTiger::new);
   public static final DeferredHolder<ManasSkill, IceMoldDragon> ICE_MOLDING_DRAGON = SPELLS.register("ice_molding_dragon", IceMoldDragon::new);
   /**
    * Holds one holder per species, registered under the species' element id, then "_molding_",
    * then the species form.
    */
   public static final Map<MoldBeastEntity.Species, DeferredHolder<ManasSkill, MoldTechnique>> MOLDINGS = moldings();

   // Registers one spell of the given form for every maker element.
   private static <T extends MakeMagic> Map<MakeElement, DeferredHolder<ManasSkill, T>> forms(String form, Function<MakeElement, T> factory) {
      // EnumMap iterates in enum declaration order, which fixes the order spells(element) later
      // returns techniques and moldings in.
      Map<MakeElement, DeferredHolder<ManasSkill, T>> map = new EnumMap(MakeElement.class);

      for (MakeElement element : MakeElement.values()) {
         // The supplier captures the loop's element, so each deferred factory call builds the
         // spell for its own element when the registry fires, not at class load.
         map.put(element, SPELLS.register(element.spellId(form), () -> {
            return factory.apply(element);
         }));
      }

      // Callers get a read-only view, so the element-to-holder mapping cannot change after class
      // initialization.
      return Collections.unmodifiableMap(map);
   }

   private static Map<MakeTechnique.Kind, Map<MakeElement, DeferredHolder<ManasSkill, MakeTechnique>>> techniques() {
      Map<MakeTechnique.Kind, Map<MakeElement, DeferredHolder<ManasSkill, MakeTechnique>>> out = new EnumMap(MakeTechnique.Kind.class);

      for (MakeTechnique.Kind kind : MakeTechnique.Kind.values()) {
         // The lambda also captures kind, so every element's technique is built with the kind it
         // was registered under.
         out.put(kind, forms(kind.form(), (element) -> {
            return new MakeTechnique(element, kind);
         }));
      }

      return Collections.unmodifiableMap(out);
   }

   private static Map<MoldBeastEntity.Species, DeferredHolder<ManasSkill, MoldTechnique>> moldings() {
      Map<MoldBeastEntity.Species, DeferredHolder<ManasSkill, MoldTechnique>> out = new EnumMap(MoldBeastEntity.Species.class);

      for (MoldBeastEntity.Species species : MoldBeastEntity.Species.values()) {
         // String.valueOf turns the element id into text before the concatenation.
         out.put(species, SPELLS.register(String.valueOf(species.element().id()) + "_molding_" + species.form(), () -> {
            return new MoldTechnique(species);
         }));
      }

      return Collections.unmodifiableMap(out);
   }

   /**
    * Returns every entry on SPELLS, including the technique, molding and standalone ice spells,
    * not only the five fixed forms.
    */
   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
      return SPELLS.getEntries();
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(MakeElement element) {
      // Builds a mutable list: the five fixed forms first, then one technique per kind in enum
      // order, then the matching moldings. A null element finds null in every map, and List.of
      // then throws a NullPointerException.
      List<DeferredHolder<ManasSkill, ? extends ManasSkill>> all = new ArrayList(List.of(LANCE.get(element), SHIELD.get(element), HAMMER.get(element), FLOOR.get(element), CANNON.get(element)));

      for (Map<MakeElement, DeferredHolder<ManasSkill, MakeTechnique>> kind : TECHNIQUES.values()) {
         all.add(kind.get(element));
      }

      for (Map.Entry<MoldBeastEntity.Species, DeferredHolder<ManasSkill, MoldTechnique>> entry : MOLDINGS.entrySet()) {
         // Species of other elements are skipped, so an element with no species gets no molding
         // spells.
         if (entry.getKey().element() == element) {
            all.add(entry.getValue());
         }
      }

      return all;
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> iceMolding() {
      return List.of(ICE_MOLDING_EAGLES, ICE_MOLDING_TIGER, ICE_MOLDING_DRAGON);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> ice() {
      // The three standalone ice moldings come after the fixed forms, techniques and ice-element
      // moldings.
      List<DeferredHolder<ManasSkill, ? extends ManasSkill>> all = new ArrayList(spells(MakeElement.ICE));
      all.addAll(iceMolding());
      return all;
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> wood() {
      return spells(MakeElement.WOOD);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> sand() {
      return spells(MakeElement.SAND);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> steel() {
      return spells(MakeElement.STEEL);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> crystal() {
      return spells(MakeElement.CRYSTAL);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> blood() {
      return spells(MakeElement.BLOOD);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> gold() {
      return spells(MakeElement.GOLD);
   }

   public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> shadow() {
      return spells(MakeElement.SHADOW);
   }

   public static void init(IEventBus modEventBus) {
      // Only attaches the register; every entry was already queued when the class's static fields
      // ran.
      SPELLS.register(modEventBus);
   }
}
