/*
 * Registers eight Merlin spells and one entity type used by the projection spell, in two deferred
 * registers that init attaches to the mod event bus. init also adds a listener that supplies the
 * entity's attributes, then calls MerlinMagicHelper.registerHooks. all resolves every spell holder
 * into its instance, so it can only be called after the skill registry has been filled, since an
 * unbound DeferredHolder throws on get.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.merlin.AbstractMerlinMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.ExterminateRayMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.FakeBallMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.FireStormMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MassTeleportationMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MerlinMagicHelper;
import com.github.ixrotro.trnightmare.ability.magic.merlin.PerfectCubeMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.ProjectionMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.RandomBallMagic;
import com.github.ixrotro.trnightmare.ability.magic.merlin.ShockStingerMagic;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinProjectionEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MerlinMagics {
   /**
    * Initialized inline, which runs before the static block below, so the spell registrations
    * there find SPELLS ready; ENTITIES is created at the start of that block.
    */
   private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
   private static final DeferredRegister<EntityType<?>> ENTITIES;
   public static final DeferredHolder<ManasSkill, PerfectCubeMagic> PERFECT_CUBE;
   public static final DeferredHolder<ManasSkill, ExterminateRayMagic> EXTERMINATE_RAY;
   public static final DeferredHolder<ManasSkill, ShockStingerMagic> SHOCK_STINGER;
   public static final DeferredHolder<ManasSkill, FireStormMagic> FIRE_STORM;
   public static final DeferredHolder<ManasSkill, MassTeleportationMagic> MASS_TELEPORTATION;
   public static final DeferredHolder<ManasSkill, ProjectionMagic> PROJECTION;
   public static final DeferredHolder<ManasSkill, RandomBallMagic> RANDOM_BALL;
   public static final DeferredHolder<ManasSkill, FakeBallMagic> FAKE_BALL;
   public static final DeferredHolder<EntityType<?>, EntityType<MerlinProjectionEntity>> PROJECTION_ENTITY;

   public static List<AbstractMerlinMagic> all() {
      // Returns the spells as an immutable list in a fixed order; each cast only widens the
      // resolved spell to the shared base type.
      return List.of((AbstractMerlinMagic)PERFECT_CUBE.get(),
              (AbstractMerlinMagic)EXTERMINATE_RAY.get(),
              (AbstractMerlinMagic)SHOCK_STINGER.get(),
              (AbstractMerlinMagic)FIRE_STORM.get(),
              (AbstractMerlinMagic)MASS_TELEPORTATION.get(),
              (AbstractMerlinMagic)PROJECTION.get(),
              (AbstractMerlinMagic)RANDOM_BALL.get(),
              (AbstractMerlinMagic)FAKE_BALL.get());
   }

   public static void init(IEventBus modEventBus) {
      SPELLS.register(modEventBus);
      ENTITIES.register(modEventBus);
      // The attribute listener goes on the mod bus, where EntityAttributeCreationEvent is fired.
      modEventBus.addListener(MerlinMagics::attributes);
      MerlinMagicHelper.registerHooks();
   }

   private static void attributes(EntityAttributeCreationEvent event) {
      // The raw cast lets the wildcard-free holder type pass to put, which expects an entity type
      // of a living entity.
      event.put((EntityType)PROJECTION_ENTITY.get(), MerlinProjectionEntity.createAttributes().build());
   }

   static {
      ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
      PERFECT_CUBE = SPELLS.register("perfect_cube", PerfectCubeMagic::new);
      EXTERMINATE_RAY = SPELLS.register("exterminate_ray", ExterminateRayMagic::new);
      SHOCK_STINGER = SPELLS.register("shock_stinger", ShockStingerMagic::new);
      // The fire storm and projection ids carry a "merlin_" prefix, unlike the other six spells.
      FIRE_STORM = SPELLS.register("merlin_fire_storm", FireStormMagic::new);
      MASS_TELEPORTATION = SPELLS.register("mass_teleportation", MassTeleportationMagic::new);
      PROJECTION = SPELLS.register("merlin_projection", ProjectionMagic::new);
      RANDOM_BALL = SPELLS.register("random_ball", RandomBallMagic::new);
      FAKE_BALL = SPELLS.register("fake_ball", FakeBallMagic::new);
      // The projection entity shares the id "merlin_projection" with the projection spell, which
      // does not clash because they sit in different registries.
      PROJECTION_ENTITY = ENTITIES.register("merlin_projection", () -> {
         // The entity is 0.6 wide and 1.8 tall with eyes at 1.62, tracked within 10 chunks, and
         // marked noSave so it is not written out with the world; the built type is given its full
         // namespaced id as a string.
         return EntityType.Builder.of(MerlinProjectionEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10).noSave().build(ResourceLocation.fromNamespaceAndPath("trnightmare", "merlin_projection").toString());
      });
   }
}
