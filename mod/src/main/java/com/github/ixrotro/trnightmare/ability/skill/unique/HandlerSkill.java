/*
 * Defines a two-mode unique skill that also acts as a sub-ability replacer. Mode 0 opens a server
 * menu listing candidates from SkillUpgradeUtils.handlerList. Mode 1 toggles a percentage boost on
 * one of two attribute sets, tracked by the "att" and "att2" flags in the skill's tag. Both sets
 * use one modifier id, so clearHandlerModifiers can strip them by id and reset both flags when the
 * holder dies or forgets the skill. Costs, cooldowns and the boost size come from the shared
 * config section.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.api.ISubAbilityReplacer;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.HandlerMenu;
import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class HandlerSkill extends Skill implements ISubAbilityReplacer {
   /**
    * Config section for costs, cooldowns, the mastery multiplier and the attribute boost.
    */
   public static NightmareUniqueSkillConfig.Handler CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Handler;
   /**
    * Shared modifier id for every attribute this skill touches, used both to test hasModifier and
    * to remove the modifier.
    */
   public static ResourceLocation HANDLER = ResourceLocation.fromNamespaceAndPath("trnightmare", "handler_attribute");
   public HandlerSkill() {
      super(SkillType.UNIQUE);
   }

   @Override
   public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
      return CONFIG.mpAcquirement;
   }

   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/handler.png");
   }

   @Override
   public int getReplacementCooldown(ManasSkillInstance skill, Player player) {
      return CONFIG.upgradeCooldown;
   }

   @Override
   public void masteryOnReplace(ManasSkillInstance skill, Player player) {
      // Scales the default increment by the config multiplier. For instance, a default of 1 with a
      // multiplier of 2 adds 2 mastery points per replacement.
      this.addMasteryPoint(skill, player, (double)this.getDefaultMasteryIncrement(skill, player, 0) * CONFIG.masteryGainMultiplier);
   }

   @Override
   public void onReplaceSubAbility(ManasSkillInstance skill, Player player, ManasSkillInstance replacingAbility) {
   }

   public int getModes(ManasSkillInstance instance) {
      return 2;
   }

   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      // Flips between the two modes and ignores reverse: 1 goes to 0, while 0 and any other value
      // go to 1.
      return mode == 1 ? 0 : 1;
   }

   @Override
   public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
      clearHandlerModifiers(instance, entity);
      return true;
   }

   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      clearHandlerModifiers(instance, entity);
   }

   /**
    * Removes the HANDLER modifier from seven attributes, which cover the six that mode 1 touches
    * plus armor, then resets both flags. removeModifier on an attribute that lacks the modifier
    * does nothing. markDirty records that the instance's tag has changed.
    */
   private static void clearHandlerModifiers(ManasSkillInstance instance, LivingEntity entity) {
      List<Holder<Attribute>> attrs = List.of(
            TensuraAttributes.MAX_SPIRITUAL_HEALTH,
            TensuraAttributes.MAX_AURA,
            TensuraAttributes.MAX_MAGICULE,
            Attributes.MAX_HEALTH,
            Attributes.ATTACK_DAMAGE,
            Attributes.ATTACK_SPEED,
            Attributes.ARMOR
      );

      for (Holder<Attribute> holder : attrs) {
         AttributeInstance attr = entity.getAttribute(holder);
         if (attr != null) {
            attr.removeModifier(HANDLER);
         }
      }

      instance.getOrCreateTag().putBoolean("att", false);
      instance.getOrCreateTag().putBoolean("att2", false);
      instance.markDirty();
   }

   public String getModeId(ManasSkillInstance instance, int mode) {
      String modeId;
      switch (mode) {
         case 0 -> modeId = "handler.skill_optimization";
         case 1 -> modeId = "handler.optimize";
         default -> modeId = super.getModeId(instance, mode);
      }

      return modeId;
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      // Mode 0 charges the upgrade cost, while mode 1 and any other mode charge the attribute
      // cost.
      return mode == 0 ? CONFIG.magiculeCostUpgrade : CONFIG.magiculeAttributes;
   }

   public void onPressed(final ManasSkillInstance instance, LivingEntity entity, int keyNumber, final int mode) {
      if (mode == 0) {
         if (entity instanceof ServerPlayer serverPlayer) {
            // The server menu gets its list directly, and the same list is computed again and
            // written to the buffer for the client menu.
            MenuRegistry.openExtendedMenu(serverPlayer, new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
                    new HandlerMenu(containerId, instance.getSkill(), mode, SkillUpgradeUtils.handlerList(instance, (Player)serverPlayer))
                    , instance.getDisplayName()), (buf) -> {
               // Written as skill id, then mode, then the list, and whatever reads this buffer
               // must read the values in the same order.
               buf.writeResourceLocation(instance.getSkillId());
               buf.writeInt(mode);
               buf.writeCollection(SkillUpgradeUtils.handlerList(instance, serverPlayer), FriendlyByteBuf::writeResourceLocation);
            });
            serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
         }
      } else if (mode == 1) {
         AttributeInstance soul = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH.getDelegate());
         AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA.getDelegate());
         AttributeInstance mana = entity.getAttribute(TensuraAttributes.MAX_MAGICULE.getDelegate());
         AttributeInstance body = entity.getAttribute(Attributes.MAX_HEALTH);
         AttributeInstance armor = entity.getAttribute(Attributes.ATTACK_DAMAGE);
         AttributeInstance swing = entity.getAttribute(Attributes.ATTACK_SPEED);
         // One modifier is reused on every attribute. ADD_MULTIPLIED_BASE adds the base times the
         // config value, so a base max health of 20 with 0.5 adds 10.
         AttributeModifier mod = new AttributeModifier(HANDLER, CONFIG.attributeMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
         // Physical attributes toggle unless the mastered user is sneaking; the two sets are mutually exclusive.
         if (body != null && armor != null && swing != null && (!instance.getOrCreateTag().getBoolean("att2"))) {
            // Skipped only for a mastered user who is sneaking, which is the case the spiritual
            // block below handles.
            if (!instance.isMastered(entity) || !entity.isShiftKeyDown()) {
               // The set counts as on only if all three attributes carry the modifier. A partial
               // set falls to the else branch, which fills it in with addOrReplace.
               if (body.hasModifier(HANDLER) && armor.hasModifier(HANDLER) && swing.hasModifier(HANDLER)) {
                  body.removeModifier(HANDLER);
                  armor.removeModifier(HANDLER);
                  swing.removeModifier(HANDLER);
                  instance.getOrCreateTag().putBoolean("att", false);
                  instance.markDirty();
               } else {
                  body.addOrReplacePermanentModifier(mod);
                  armor.addOrReplacePermanentModifier(mod);
                  swing.addOrReplacePermanentModifier(mod);
                  instance.getOrCreateTag().putBoolean("att", true);
                  instance.markDirty();
               }

               // Mastery is awarded only for the physical toggle. Each press here, whether it
               // turns the set on or off, sets the cooldown from the config value.
               instance.addMasteryPoint(entity);
               instance.setCoolDown(CONFIG.attributeCooldown, 1);
            }
         }
         // Requires mastery, sneaking and att being false, so this set cannot turn on while the
         // physical set is active. An unmastered user never reaches this block.
         if (instance.isMastered(entity) && entity.isShiftKeyDown() && (!instance.getOrCreateTag().getBoolean("att")) && soul != null && aura != null && mana != null) {
            if (soul.hasModifier(HANDLER) && aura.hasModifier(HANDLER) && mana.hasModifier(HANDLER)) {
               soul.removeModifier(HANDLER);
               aura.removeModifier(HANDLER);
               mana.removeModifier(HANDLER);
               instance.getOrCreateTag().putBoolean("att2", false);
               instance.markDirty();
            } else {
               soul.addOrReplacePermanentModifier(mod);
               aura.addOrReplacePermanentModifier(mod);
               mana.addOrReplacePermanentModifier(mod);
               instance.getOrCreateTag().putBoolean("att2", true);
               instance.markDirty();
            }
            // The cooldown applies here too, but no mastery point is added.
            instance.setCoolDown(CONFIG.attributeCooldown, 1);
         }
      }
   }
}
