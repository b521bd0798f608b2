/*
 * Registers two light/darkness spirit summon spells and grants them to entities by spirit level.
 * init attaches the skill register to the mod event bus and hooks the spirit update event, which
 * calls teach with the level id when an entity's spirit element is light or darkness. onLogin runs
 * the same teach for a player joining, using the higher of their light and darkness level ids.
 * Both paths go through teach, so the unlock thresholds live in one place.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.spiritual.SummonLightDarkSpiritMagic;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.event.TensuraSpiritEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "trnightmare")
public final class LightDarkSpiritMagics {
   /**
    * These fields have no inline initializers; the static block at the end creates the register
    * first and then the two holders on it, in that order.
    */
   private static final DeferredRegister<ManasSkill> SPELLS;
   public static final DeferredHolder<ManasSkill, SummonLightDarkSpiritMagic> SUMMON_MEDIUM;
   public static final DeferredHolder<ManasSkill, SummonLightDarkSpiritMagic> SUMMON_GREATER;

   private LightDarkSpiritMagics() {
   }

   public static void init(IEventBus modEventBus) {
      SPELLS.register(modEventBus);
      // The callback receives suppliers rather than values, and the level can be null, so both are
      // read once and checked before teaching.
      TensuraSpiritEvents.SPIRIT_UPDATE.register((entity, element, level) -> {
         Element rolled = element.get();
         SpiritualMagic.SpiritLevel reached = level.get();
         if ((rolled == Element.LIGHT || rolled == Element.DARKNESS) && reached != null) {
            teach(entity, reached.getId());
         }

         // Returns pass in every case, so other listeners on the spirit update event still run.
         return EventResult.pass();
      });
   }

   // Spirit level id 2 unlocks the medium summon, 3 and above the greater one.
   private static void teach(LivingEntity entity, int level) {
      // The two checks are independent, not else-if, so id 3 or higher learns both spells and an
      // id below 2 learns neither.
      if (level >= 2) {
         SkillHelper.learnSkill(entity, (ManasSkill)SUMMON_MEDIUM.get());
      }

      if (level >= 3) {
         SkillHelper.learnSkill(entity, (ManasSkill)SUMMON_GREATER.get());
      }

   }

   /**
    * Reached through the class's EventBusSubscriber annotation, not through init.
    */
   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      ISpiritWielder spirits = TensuraStorages.getSpiritFrom(event.getEntity());
      // Example: light id 1 and darkness id 3 give max 3, so the player learns both summons.
      teach(event.getEntity(), Math.max(spirits.getSpiritLevelId(Element.LIGHT), spirits.getSpiritLevelId(Element.DARKNESS)));
   }

   static {
      SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
      // Each spell is the same class, told apart only by the spirit level passed to its
      // constructor.
      SUMMON_MEDIUM = SPELLS.register("summon_medium_light_dark", () -> {
         return new SummonLightDarkSpiritMagic(SpiritualMagic.SpiritLevel.MEDIUM);
      });
      SUMMON_GREATER = SPELLS.register("summon_greater_light_dark", () -> {
         return new SummonLightDarkSpiritMagic(SpiritualMagic.SpiritLevel.GREATER);
      });
   }
}
