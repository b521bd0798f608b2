/*
 * Self-training art that damages its own user once a second while held, using the selected damage
 * type. It adds a mastery point on each hit and returns false once energy runs out. A shift-press
 * cycles through seven types stored as an index in the instance tag. It also sets a flag so the
 * release ending that press skips the cooldown, while other releases after holding start it.
 * currentSource turns the index into the matching damage source.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PressureTrainingSkill extends Battlewill {
   private static final NightmareBattlewillConfig.PressureTraining CONFIG = ConfigRegistry.getConfig(NightmareBattlewillConfig.class).PressureTraining;
   private static final String TYPE_KEY = "PressureTrainingType";
   private static final String MODE_SWITCHED_KEY = "PressureTrainingModeSwitched";
   /**
    * The order matters: the index stored in the tag picks the case in currentSource and onHeld and
    * forms the translation key suffix.
    */
   private static final String[] TYPE_IDS = new String[]{"physical", "fire", "water", "earth", "lightning", "wind", "spiritual"};

   public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      // A negative mastery selects the learning cost; the result is also written onto each damage
      // source in onHeld.
      return instance.getMastery() < 0.0D ? CONFIG.learningAuraCost : CONFIG.auraCostPerSecond;
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      if (!entity.level().isClientSide()) {
         if (entity.isShiftKeyDown()) {
            // Cycling wraps around: index 6 (spiritual) plus one, modulo 7, gives 0 (physical). A
            // missing tag reads as 0.
            int next = (instance.getOrCreateTag().getInt("PressureTrainingType") + 1) % TYPE_IDS.length;
            instance.getOrCreateTag().putInt("PressureTrainingType", next);
            // This flag tells onRelease that the press only changed the type.
            instance.getOrCreateTag().putBoolean("PressureTrainingModeSwitched", true);
            instance.markDirty();
            if (entity instanceof Player) {
               Player player = (Player)entity;
               player.displayClientMessage(Component.translatable("trnightmare.skill.mode.pressure_training." + TYPE_IDS[next]).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
            }

         }
      }
   }

   public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
      // Self-inflicted damage once per second while held
      if (heldTicks > 0 && heldTicks % 20 == 0) {
         if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
         }

         int type = instance.getOrCreateTag().getInt("PressureTrainingType") % TYPE_IDS.length;
         DamageSource source = currentSource(instance, entity, mode);
         if (source instanceof TensuraDamageSource) {
            TensuraDamageSource tensuraSource = (TensuraDamageSource)source;
            tensuraSource.tensura$setAbilityInstance(instance);
            tensuraSource.tensura$setAbilityMode(mode);
            tensuraSource.tensura$setAuraCost(this.getAuraCost(entity, instance, mode));
            tensuraSource.tensura$setMagiculeCost(this.getMagiculeCost(entity, instance, mode));
         }

         // Index 6 sends the spiritual source through directSpiritualHurt. Physical sources use
         // plain hurt, and the rest go through hurtSplitElemental with a factor of 1.0 and the
         // configured damage.
         if (type == 6) {
            TensuraDamageHelper.directSpiritualHurt(entity, entity, source, CONFIG.selfDamagePerSecond);
         } else if (TensuraDamageHelper.isPhysicalAttack(source)) {
            entity.hurt(source, CONFIG.selfDamagePerSecond);
         } else {
            TensuraDamageHelper.hurtSplitElemental(entity, source, 1.0F, CONFIG.selfDamagePerSecond);
         }

         instance.addMasteryPoint(entity);
      }

      return true;
   }

   public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
      // A release after a type switch only clears the flag and skips the cooldown; with no side
      // check, this branch runs on both sides.
      if (instance.getOrCreateTag().getBoolean("PressureTrainingModeSwitched")) {
         instance.getOrCreateTag().putBoolean("PressureTrainingModeSwitched", false);
         instance.markDirty();
      } else {
         // Otherwise the server sets the cooldown whenever the key was held at all.
         if (!entity.level().isClientSide() && heldTicks > 0) {
            instance.setCoolDown(CONFIG.cooldownSeconds, mode);
         }

      }
   }

   private static DamageSource currentSource(ManasSkillInstance instance, LivingEntity entity, int mode) {
      // This uses the same tag index as onHeld. The default case covers any index outside 1 to 6,
      // such as a negative stored value, since Java's % keeps the sign.
      int type = instance.getOrCreateTag().getInt("PressureTrainingType") % TYPE_IDS.length;
      if (type == 0) {
         // Physical training uses the vanilla mob-attack source with the user as attacker.
         return entity.damageSources().mobAttack(entity);
      } else {
         ResourceKey key;
         switch (type) {
            case 1 -> key = TensuraDamageTypes.FIRE_ELEMENTAL;
            case 2 -> key = TensuraDamageTypes.WATER_ELEMENTAL;
            // The "earth" type uses the gravity damage type together with the EARTH element.
            case 3 -> key = TensuraDamageTypes.GRAVITY_ELEMENTAL;
            case 4 -> key = TensuraDamageTypes.LIGHTNING_ELEMENTAL;
            case 5 -> key = TensuraDamageTypes.WIND_ELEMENTAL;
            case 6 -> key = TensuraDamageTypes.SOUL_CONSUMED;
            default -> key = TensuraDamageTypes.MAGIC_GENERIC;
         }

         ResourceKey<DamageType> damageType = key;
         DamageSource source = TensuraDamageHelper.getAbilityDamageSource(damageType, entity, new AbilitySlot(instance.getSkill(), mode));
         if (source instanceof TensuraDamageSource) {
            TensuraDamageSource tensuraSource = (TensuraDamageSource)source;
            switch (type) {
               case 1 -> tensuraSource.tensura$setElement(Element.FLAME);
               case 2 -> tensuraSource.tensura$setElement(Element.WATER);
               case 3 -> tensuraSource.tensura$setElement(Element.EARTH);
               // Lightning and wind both get the WIND element; spiritual and the default case get
               // none.
               case 4, 5 -> tensuraSource.tensura$setElement(Element.WIND);
            }
         }

         return source;
      }
   }
}
