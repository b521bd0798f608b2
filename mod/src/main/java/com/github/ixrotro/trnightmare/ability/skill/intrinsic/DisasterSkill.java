/*
 * Runs an intrinsic skill whose behaviour depends on one of three variants, stored as a 1-based
 * number in the instance tag. The variant is rolled at random when the skill is learned or first
 * pressed, and together with the mode it selects an Action. Presses on the server dispatch to one
 * of four abilities: raising or dismissing a plant golem, charm control, promoting a target's
 * harmful effects, or a held condensed bead. Each checks energy through the energy helper and
 * starts a per-mode cooldown through rest. On mastery, and again on each mastered press, the
 * entity is granted a spear skill matching its variant if it can pay that skill's EP cost from
 * magicules. Changing the variant dismisses the golem and releases the bead.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DisasterConfig;
import com.github.ixrotro.trnightmare.entity.disaster.CondensedBeadEntity;
import com.github.ixrotro.trnightmare.entity.disaster.PlantGolemEntity;
import com.github.ixrotro.trnightmare.entity.disaster.PromotionMarkEntity;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class DisasterSkill extends Skill {
   private static final String TAG_VARIANT = "DisasterVariant";

   public DisasterSkill() {
      super(SkillType.INTRINSIC);
   }

   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/disaster.png");
   }

   @Nullable
   public static DisasterSkill.Variant variant(ManasSkillInstance instance) {
      CompoundTag tag = instance.getOrCreateTag();
      // A missing tag gives null, and so does a stored number outside 1..3, through byNumber.
      return tag.contains("DisasterVariant") ? DisasterSkill.Variant.byNumber(tag.getInt("DisasterVariant")) : null;
   }

   /**
    * A null variant maps to DORMANT. KING uses mode 1 for CONDENSE and every other mode for
    * PROMOTION.
    */
   private static DisasterSkill.Action action(ManasSkillInstance instance, int mode) {
      DisasterSkill.Variant variant = variant(instance);
      if (variant == null) {
         return DisasterSkill.Action.DORMANT;
      } else {
         return switch (variant) {
            case GLOXINIA -> DisasterSkill.Action.SERVANT;
            case DAHLIA -> DisasterSkill.Action.CONTROL;
            case KING -> mode == 1 ? DisasterSkill.Action.CONDENSE : DisasterSkill.Action.PROMOTION;
         };
      }
   }

   private static DisasterSkill.Variant ensureVariant(ManasSkillInstance instance, LivingEntity entity) {
      DisasterSkill.Variant current = variant(instance);
      if (current != null) {
         return current;
      } else {
         RandomSource random = entity.getRandom();
         // Uniform roll across all three variants.
         DisasterSkill.Variant rolled = DisasterSkill.Variant.VALUES[random.nextInt(DisasterSkill.Variant.VALUES.length)];
         store(instance, entity, rolled);
         return rolled;
      }
   }

   public static void setVariant(LivingEntity entity, ManasSkillInstance instance, DisasterSkill.Variant variant) {
      // Summons are cleared only on a real change, so setting the same variant again keeps the
      // golem and bead.
      if (variant(instance) != variant) {
         PlantGolemEntity.dismiss(entity);
         CondensedBeadEntity.release(entity);
      }

      store(instance, entity, variant);
   }

   /**
    * Shared by rolling and by explicit setting, so a random roll is also announced to the player
    * and refreshes DisasterStature.
    */
   private static void store(ManasSkillInstance instance, LivingEntity entity, DisasterSkill.Variant variant) {
      instance.getOrCreateTag().putInt("DisasterVariant", variant.number());
      instance.markDirty();
      SkillAPI.getSkillsFrom(entity).markDirty();
      DisasterStature.update(entity);
      if (entity instanceof Player player) {
         player.displayClientMessage(
            Component.translatable("trnightmare.disaster.awakened", variant.title().copy().withStyle(ChatFormatting.GREEN))
               .withStyle(ChatFormatting.DARK_GREEN),
            false
         );
      }
   }

   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onLearnSkill(instance, entity);
      // The roll happens only on the server side; on the client this method does nothing beyond
      // the super call.
      if (!entity.level().isClientSide()) {
         ensureVariant(instance, entity);
      }
   }

   public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
      super.onSkillMastered(instance, entity);
      // Sub-instances do not trigger the spear grant. announce is true here, so the player is told
      // when they cannot afford it.
      if (!entity.level().isClientSide() && !instance.isSubInstance()) {
         awakenChastiefol(entity, true);
      }
   }

   public static boolean mastered(LivingEntity entity) {
      Optional<ManasSkillInstance> found = SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill)IntrinsicSkills.DISASTER.get());
      return found.map(instance -> instance.isMastered(entity)).orElse(false);
   }

   @Nullable
   public static DisasterSkill.Variant variantOf(LivingEntity entity) {
      Optional<ManasSkillInstance> found = SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill)IntrinsicSkills.DISASTER.get());
      return found.map(DisasterSkill::variant).orElse(null);
   }

   private static void awakenChastiefol(LivingEntity entity, boolean announce) {
      DisasterSkill.Variant variant = variantOf(entity);
      // A missing variant falls back to the King form
      Skill spear = (switch (variant == null ? DisasterSkill.Variant.KING : variant) {
            case GLOXINIA -> UniqueSkills.BASQUIAS.get();
            case DAHLIA -> UniqueSkills.DARRENHEART.get();
            case KING -> UniqueSkills.CHASTIEFOL.get();
         });
      // Nothing happens once the matching spear skill is already learned, so repeated calls from
      // onPressed are harmless.
      if (!SkillAPI.getSkillsFrom(entity).getSkill(spear).isPresent()) {
         double cost = (switch (variant == null ? DisasterSkill.Variant.KING : variant) {
            case GLOXINIA -> BasquiasConfig.get().epAcquirement;
            case DAHLIA -> DarrenheartConfig.get().epAcquirement;
            case KING -> ChastiefolConfig.get().epAcquirement;
         });
         // Players with instabuild skip the magicule check. spend also returns early for them, so
         // they pay nothing.
         boolean free = entity instanceof Player player && player.getAbilities().instabuild;
         IExistence existence = TensuraStorages.getExistenceFrom(entity);
         // A missing existence storage counts as unaffordable unless the entity is free. With the
         // locale-neutral format, a cost of 12345.6 is shown as "12,346".
         if (!free && (existence == null || existence.getMagicule() < cost)) {
            if (announce && entity instanceof Player player) {
               String key = variant == DisasterSkill.Variant.DAHLIA
                  ? "trnightmare.disaster.darrenheart.short"
                  : (variant == DisasterSkill.Variant.GLOXINIA ? "trnightmare.disaster.basquias.short" : "trnightmare.disaster.chastiefol.short");
               player.displayClientMessage(
                  Component.translatable(key, String.format(Locale.ROOT, "%,.0f", cost)).withStyle(ChatFormatting.GREEN), false
               );
            }
         } else {
            // The cost is deducted only when learning actually succeeds.
            if (SkillHelper.learnSkill(entity, spear)) {
               spend(entity, cost);
            }
         }
      }
   }

   /**
    * Only KING has two modes, CONDENSE and PROMOTION; every other variant, or none, has one.
    */
   public int getModes(ManasSkillInstance instance) {
      return variant(instance) == DisasterSkill.Variant.KING ? 2 : 1;
   }

   public String getModeId(ManasSkillInstance instance, int mode) {
      return "disaster." + action(instance, mode).id;
   }

   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      int modes = this.getModes(instance);
      if (modes <= 1) {
         return 0;
      } else {
         // With 2 modes, going back from mode 0 gives (0 - 1 + 2) % 2 = 1, so the mode wraps
         // instead of going negative.
         return reverse ? (mode - 1 + modes) % modes : (mode + 1) % modes;
      }
   }

   /**
    * CONTROL and DORMANT report no magicule cost here.
    */
   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      DisasterConfig cfg = DisasterConfig.get();
      return switch (action(instance, mode)) {
         case SERVANT -> cfg.servantCost;
         case CONTROL -> 0.0;
         case PROMOTION -> cfg.promotionCost;
         case CONDENSE -> cfg.condenseCost;
         case DORMANT -> 0.0;
      };
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      if (!entity.level().isClientSide()) {
         // The variant is ensured before action() is read, so a first press on a skill with no
         // variant rolls one and acts on it at once.
         ensureVariant(instance, entity);
         if (instance.isMastered(entity)) {
            awakenChastiefol(entity, false);
         }

         DisasterConfig cfg = DisasterConfig.get();
         switch (action(instance, mode)) {
            case SERVANT:
               this.servant(instance, entity, mode, cfg);
               break;
            case CONTROL:
               CharmSkill.charm(instance, entity, mode);
               break;
            case PROMOTION:
               this.promote(instance, entity, mode, cfg);
               break;
            case CONDENSE:
               this.condense(instance, entity, mode);
               break;
            case DORMANT:
         }
      }
   }

   /**
    * Works as a switch: with a golem present, the press dismisses it and starts the cooldown;
    * otherwise it raises one if there is enough energy.
    */
   private void servant(ManasSkillInstance instance, LivingEntity entity, int mode, DisasterConfig cfg) {
      if (PlantGolemEntity.active(entity) != null) {
         PlantGolemEntity.dismiss(entity);
         rest(entity, mode, cfg.servantCooldown);
      } else if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
         PlantGolemEntity.raise(entity);
         this.addMasteryPoint(instance, entity);
      }
   }

   private void promote(ManasSkillInstance instance, LivingEntity entity, int mode, DisasterConfig cfg) {
      // A dead or missing target fails, with a message and the cast-fail sound, before any energy
      // check.
      LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg.promotionRange, false);
      if (target != null && target.isAlive()) {
         List<MobEffectInstance> harmful = new ArrayList<>();

         for (MobEffectInstance effect : target.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
               harmful.add(effect);
            }
         }

         // A target with no harmful effects fails without touching energy or the cooldown.
         if (harmful.isEmpty()) {
            say(entity, Component.translatable("trnightmare.disaster.promotion.nothing", target.getDisplayName()), ChatFormatting.RED);
            fail(entity);
         } else if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            // Levels are at least 1, and the amplifier is capped at 255; for example, amplifier 2
            // with 1 level becomes 3.
            int levels = Math.max(1, cfg.promotionLevels);
            int promoted = 0;

            for (MobEffectInstance e : harmful) {
               int amplifier = Math.min(255, e.getAmplifier() + levels);
               // The same effect is re-added at a higher amplifier with its original duration and
               // flags; only the additions the target accepts are counted as promoted.
               if (target.addEffect(
                  new MobEffectInstance(e.getEffect(), e.getDuration(), amplifier, e.isAmbient(), e.isVisible(), e.showIcon()), entity
               )) {
                  promoted++;
               }
            }

            PromotionMarkEntity.mark(target, levels);
            entity.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 0.8F);
            say(
               entity,
               Component.translatable("trnightmare.disaster.promotion.done", promoted, target.getDisplayName(), levels),
               ChatFormatting.DARK_PURPLE
            );
            rest(entity, mode, cfg.promotionCooldown);
            this.addMasteryPoint(instance, entity);
         }
      } else {
         say(entity, Component.translatable("trnightmare.disaster.promotion.no_target"), ChatFormatting.RED);
         fail(entity);
      }
   }

   /**
    * Condensing is refused while burning or in the Nether or any ultraWarm dimension, and the
    * message differs between fire and heat.
    */
   private void condense(ManasSkillInstance instance, LivingEntity entity, int mode) {
      if (blocked(entity)) {
         say(
            entity,
            Component.translatable(entity.isOnFire() ? "trnightmare.disaster.condense.burning" : "trnightmare.disaster.condense.dry"),
            ChatFormatting.RED
         );
         fail(entity);
      } else {
         // A new bead is made only when none is active, so a second press does not make a second
         // bead.
         if (CondensedBeadEntity.active(entity) == null && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            CondensedBeadEntity.condense(entity);
            this.addMasteryPoint(instance, entity);
         }
      }
   }

   /**
    * Returning false ends the hold. The client always keeps holding in CONDENSE mode, while the
    * server decides on the bead, on blocking and on upkeep.
    */
   public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
      if (action(instance, mode) != DisasterSkill.Action.CONDENSE) {
         return false;
      } else if (entity.level().isClientSide()) {
         return true;
      } else {
         CondensedBeadEntity bead = CondensedBeadEntity.active(entity);
         if (bead == null) {
            return false;
         } else {
            DisasterConfig cfg = DisasterConfig.get();
            if (blocked(entity)) {
               CondensedBeadEntity.release(entity);
               rest(entity, mode, cfg.condenseCooldown);
               return false;
            } else {
               // Upkeep is charged once every 20 held ticks
               if (heldTicks > 0 && heldTicks % 20 == 0 && !spend(entity, cfg.condenseUpkeep)) {
                  say(entity, Component.translatable("trnightmare.disaster.condense.drained"), ChatFormatting.RED);
                  CondensedBeadEntity.release(entity);
                  rest(entity, mode, cfg.condenseCooldown);
                  return false;
               } else {
                  bead.hold();
                  return true;
               }
            }
         }
      }
   }

   public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
      // Releasing the key only starts the cooldown when a bead was actually active.
      if (!entity.level().isClientSide() && action(instance, mode) == DisasterSkill.Action.CONDENSE) {
         if (CondensedBeadEntity.active(entity) != null) {
            CondensedBeadEntity.release(entity);
            rest(entity, mode, DisasterConfig.get().condenseCooldown);
         }
      }
   }

   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      // Forgetting the skill removes the golem and the bead, so neither outlives it.
      PlantGolemEntity.dismiss(entity);
      CondensedBeadEntity.release(entity);
   }

   public static boolean blocked(LivingEntity entity) {
      Level level = entity.level();
      return entity.isOnFire() || level.dimension() == Level.NETHER || level.dimensionType().ultraWarm();
   }

   /**
    * Amounts of zero or less are free, and so are instabuild players. Otherwise the full amount
    * must be available: with 100 magicules, spending 100 leaves 0 and returns true, while spending
    * 101 changes nothing and returns false.
    */
   public static boolean spend(LivingEntity entity, double amount) {
      if (amount <= 0.0) {
         return true;
      } else if (entity instanceof Player player && player.getAbilities().instabuild) {
         return true;
      } else {
         IExistence existence = TensuraStorages.getExistenceFrom(entity);
         if (existence != null && !(existence.getMagicule() < amount)) {
            existence.setMagicule(existence.getMagicule() - amount);
            existence.markDirty();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Puts the Disaster skill instance on cooldown for the given mode, and does nothing for zero or
    * negative ticks, on the client, or when the skill is not learned.
    */
   public static void rest(LivingEntity owner, int mode, int ticks) {
      if (ticks > 0 && !owner.level().isClientSide()) {
         SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill)IntrinsicSkills.DISASTER.get()).ifPresent(instance -> {
            instance.setCoolDown(ticks, mode);
            instance.markDirty();
            SkillAPI.getSkillsFrom(owner).markDirty();
         });
      }
   }

   private static void say(LivingEntity entity, Component message, ChatFormatting color) {
      if (entity instanceof Player player) {
         // Passing true shows the message above the hotbar instead of in chat.
         player.displayClientMessage(message.copy().withStyle(color), true);
      }
   }

   private static void fail(LivingEntity entity) {
      entity.level()
         .playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
            SoundSource.PLAYERS,
            1.0F,
            1.0F
         );
   }

   /**
    * Each id is joined to "disaster." in getModeId to form the mode id.
    */
   private static enum Action {
      DORMANT("dormant"),
      SERVANT("servant"),
      CONTROL("control"),
      PROMOTION("status_promotion"),
      CONDENSE("power_condense");

      private final String id;

      private Action(String id) {
         this.id = id;
      }
   }

   public static enum Variant {
      GLOXINIA("gloxinia"),
      DAHLIA("dahlia"),
      KING("king");

      private static final DisasterSkill.Variant[] VALUES = values();
      private final String id;

      private Variant(String id) {
         this.id = id;
      }

      /**
       * Stored numbers are the ordinal plus 1 (GLOXINIA 1, DAHLIA 2, KING 3), so reordering the
       * constants would change the meaning of saved tags.
       */
      public int number() {
         return this.ordinal() + 1;
      }

      public Component title() {
         return Component.translatable("trnightmare.disaster.variant." + this.id);
      }

      @Nullable
      public static DisasterSkill.Variant byNumber(int number) {
         // Numbers outside 1..3 give null, which variant() then reports as having no variant.
         return number >= 1 && number <= VALUES.length ? VALUES[number - 1] : null;
      }
   }
}
