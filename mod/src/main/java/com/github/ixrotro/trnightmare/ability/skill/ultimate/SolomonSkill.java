/*
 * Implements an ultimate skill whose modes, costs and damage scaling all read the Solomon section
 * of the config through cfg(), which substitutes a default instance when that section is absent.
 * Evolution from Lemegeton is gated by two game rules, a config flag, the absence of Solomon and
 * the presence of Lemegeton, and then delegated to UltimateEvolutionHelper with the condition list
 * from evolutionConditions(). Learning grants skills, every Aspectual Magic and recipes, then
 * masters all spells; ticks repeat the mastering and drive the seal and key upkeep. On incoming
 * damage the skill can put the attacking ability on cooldown, rate-limited by a game-time
 * timestamp kept in the instance's NBT.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.GoeticRank;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.GoeticSeal;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.KeyOfDemons;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSmithingCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Solomon: an ultimate skill evolved from Lemegeton. Two modes:
 * <ul>
 *   <li>SEAL — casts the Goetic Seal.</li>
 *   <li>KEY  — opens the Key of Demons.</li>
 * </ul>
 * On learn it grants several skills, every Aspectual Magic, all recipes and smithing schematics,
 * and masters every learned spell. It can also cancel the ability behind an incoming hit and
 * scales magic damage taken and dealt.
 */
public class SolomonSkill extends UltimateSkill {
   /**
    * Mode indices used by nextMode, getModeId, getMagiculeCost and onPressed; getModes reports
    * exactly these two.
    */
   public static final int MODE_SEAL = 0;
   public static final int MODE_KEY = 1;
   private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/solomon.png");
   /**
    * NBT key holding the game time from which the next cancel is allowed; a missing key reads as 0
    * through CompoundTag.getLong, so the first cancel is available at once.
    */
   private static final String TAG_CANCEL_READY = "MagicCancelReady";

   /**
    * A single shared default-constructed section, returned whenever the registry has no config or
    * the config has no Solomon section.
    */
   private static final NightmareUltSkillConfig.Solomon FALLBACK_CONFIG = new NightmareUltSkillConfig.Solomon();

   public SolomonSkill() {
      super(Skill.SkillType.ULTIMATE);
   }

   public static NightmareUltSkillConfig.Solomon cfg() {
      // Looked up on each call rather than cached, so every caller sees whatever the registry
      // currently holds.
      NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
      return (root != null && root.Solomon != null) ? root.Solomon : FALLBACK_CONFIG;
   }

   @Override
   public NightmareUltSkillConfig.Default DefaultConfig() {
      // Returning the Solomon section here compiles only because that section type is a subtype of
      // Default.
      return cfg();
   }

   @Override
   public ResourceLocation getSkillIcon() {
      return SKILL_ICON;
   }

   @Override
   public double getDefaultAcquiringMagiculeCost() {
      return cfg().mpAcquirement;
   }

   @Override
   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
      // Both toggling and ticking require non-negative mastery; onLearnSkill and masterAllMagic
      // use the same negative-mastery test to skip work.
      return instance.getMastery() >= 0.0D;
   }

   @Override
   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return instance.getMastery() >= 0.0D;
   }

   @Override
   public int getModes(ManasSkillInstance instance) {
      return 2; // SEAL + KEY
   }

   // Toggles between SEAL and KEY
   @Override
   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      // The reverse flag is ignored because with two modes both directions are the same; any value
      // other than MODE_SEAL, even an out-of-range one, yields MODE_SEAL.
      return mode == MODE_SEAL ? MODE_KEY : MODE_SEAL;
   }

   @Override
   public String getModeId(ManasSkillInstance instance, int mode) {
      return switch (mode) {
         case MODE_SEAL -> "solomon.seal";
         case MODE_KEY -> "solomon.key";
         // Unknown modes fall back to the parent's id.
         default -> super.getModeId(instance, mode);
      };
   }

   /**
    * SEAL costs the configured Magicule amount; KEY is free.
    */
   @Override
   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      // Any mode other than MODE_SEAL, including out-of-range values, costs nothing.
      return mode == MODE_SEAL ? cfg().sealMagiculeCost : 0.0D;
   }

   /**
    * Conditions for evolving Lemegeton into Solomon.
    */
   public static List<EvolutionCondition> evolutionConditions() {
      // Read once so every threshold in the list comes from the same config object.
      NightmareUltSkillConfig.Solomon cfg = cfg();
      // The list is immutable and rebuilt on each call, so config changes show up the next time
      // conditions are evaluated.
      return List.of(
            // Prerequisite: have Lemegeton.
            new EvolutionCondition.LearnedManasSkillCondition(
                  conditionId("solomon_have_lemegeton"), UniqueSkills.LEMEGETON.get()),
            new EvolutionCondition.MasteredMagicCondition(
                  conditionId("solomon_mastered_spells"), cfg.masteredSpellsRequired),
            new EvolutionCondition.MasteredManasSkillCondition(
                  conditionId("solomon_master_spatial_domination"), ExtraSkills.SPATIAL_DOMINATION.get()),
            new EvolutionCondition.MasteredManasSkillCondition(
                  conditionId("solomon_master_multilayer_barrier"), ExtraSkills.MULTILAYER_BARRIER.get()),
            new EvolutionCondition.MasteredManasSkillCondition(
                  conditionId("solomon_master_law_manipulation"), ExtraSkills.LAW_MANIPULATION.get()),
            // Essences held in the inventory.
            new EvolutionCondition.InventoryItemCondition(
                  conditionId("solomon_soul_essence"),
                  NightmareMobDrops.SOUL_ESSENCE.get(),
                  cfg.soulEssenceRequired, false),
            new EvolutionCondition.InventoryItemCondition(
                  conditionId("solomon_daemon_essence"),
                  TensuraMobDropItems.DAEMON_ESSENCE.get(),
                  cfg.daemonEssenceRequired, false),
            new EvolutionCondition.InventoryItemCondition(
                  conditionId("solomon_elder_essence"),
                  NightmareMobDrops.ELDER_ESSENCE.get(),
                  cfg.elderEssenceRequired, false),
            // Special A grimoires held in the inventory.
            new EvolutionCondition.InventoryItemCondition(
                  conditionId("solomon_special_a_grimoires"),
                  TensuraToolItems.GRIMOIRE_SPECIAL_A.get(),
                  cfg.specialAGrimoiresRequired, false),
            // Minimum EP.
            new EvolutionCondition.MinEpCondition(
                  conditionId("solomon_ep"), cfg.epRequired),
            // Have Sage.
            new EvolutionCondition.LearnedManasSkillCondition(
                  conditionId("solomon_have_sage"), ExtraSkills.SAGE.get()));
   }

   private static ResourceLocation conditionId(String path) {
      // All condition ids share the trnightmare namespace, e.g. "solomon_ep" becomes
      // trnightmare:solomon_ep.
      return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
   }

   @Override
   public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // All three checks must pass: the parent's rules, the NIGHTMARE_ULTS game rule and the
      // enableUltimateEvolution flag.
      if (!super.canLearnSkill(instance, entity)) {
         return false;
      }
      if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
         return false;
      }
      return cfg().enableUltimateEvolution;
   }

   /**
    * Auto-evolves Lemegeton into Solomon once the game rules, config and evolution conditions allow it.
    */
   @Override
   public boolean checkAcquiringRequirement(Player entity, double newEP) {
      // Each guard returns false before the evolution helper runs; AUTOMATIC_EVOLUTION is checked
      // here but not in canLearnSkill.
      if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
         return false;
      }
      if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
         return false;
      }
      if (!cfg().enableUltimateEvolution) {
         return false;
      }
      // Stops an entity that already has Solomon from evolving again.
      if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) {
         return false;
      }
      // No Lemegeton, no Solomon.
      if (!SkillUtils.hasSkill(entity, UniqueSkills.LEMEGETON.get())) {
         return false;
      }
      // The helper's result is returned as is; Lemegeton is passed as the unique skill evolved
      // from.
      return UltimateEvolutionHelper.tryEvolveFromUnique(
            entity,
            UltimateSkills.SOLOMON.get(),
            evolutionConditions(),
            Component.translatable("trnightmare.evolution.solomon").withStyle(ChatFormatting.DARK_PURPLE),
            UniqueSkills.LEMEGETON.get());
   }

   /**
    * Grants Multidimensional Barrier, Law Domination and Material Creation, every Aspectual Magic,
    * all recipes and schematics, and masters every learned spell.
    */
   @Override
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // The parent hook runs on both sides before the server-only grants below.
      super.onLearnSkill(instance, entity);
      if (entity.level().isClientSide()) {
         return;
      }
      // Temporary instances and instances with negative mastery receive none of the grants.
      if (instance.isTemporarySkill() || instance.getMastery() < 0.0D) {
         return;
      }
      SoulSkillGrants.learnFree(entity,
            com.github.ixrotro.trnightmare.registry.ExtraSkills.MULTIDIMENSIONAL_BARRIER.get());

      SoulSkillGrants.learnFree(entity,
            com.github.ixrotro.trnightmare.registry.ExtraSkills.LAW_DOMINATION.get());

      SoulSkillGrants.learnFree(entity, IntrinsicSkills.MATERIAL_CREATION.get());

      // No list is passed, so the ids of newly learned Aspectual Magic are not recorded.
      allOfCreation(entity, null);
      // Runs after allOfCreation so the Aspectual Magic granted just above is mastered as well.
      masterAllMagic(entity);

      if (entity instanceof Player player) {
         player.sendSystemMessage(
               Component.translatable("trnightmare.solomon.all_of_creation")
                     .withStyle(ChatFormatting.DARK_PURPLE));
      }
   }

   /**
    * Releases the Goetic Seal and everything bound through the Key of Demons.
    */
   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      if (entity.level().isClientSide()) {
         return;
      }
      // The seal is released before everything bound through the key.
      GoeticSeal.release(instance, entity);
      KeyOfDemons.releaseAll(instance, entity);
   }

   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      if (entity.level().isClientSide()) {
         return;
      }
      // Seal upkeep is once per second.
      if (entity.tickCount % 20 == 0) {
         GoeticSeal.tick(instance, entity);
      }
      // Every two seconds: master every learned spell and update the Key of Demons.
      if (entity.tickCount % 40 == 0) {
         masterAllMagic(entity);
         KeyOfDemons.tick(instance, entity);
      }
   }

   @Override
   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      // Mode dispatch is server-side only.
      if (entity.level().isClientSide()) {
         return;
      }

      // Mode values other than the two constants do nothing; KEY does nothing for entities that
      // are not server players.
      switch (mode) {
         case MODE_SEAL -> GoeticSeal.cast(instance, entity, mode);
         case MODE_KEY -> {
            if (entity instanceof ServerPlayer player) {
               KeyOfDemons.open(player, instance);
            }
         }
      }
   }

   @Override
   public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
      // Every early exit returns true, the same value as when the hit is left untouched.
      if (!instance.isToggled() || entity.level().isClientSide()) return true;
      if (!(source instanceof TensuraDamageSource tensuraSource)) return true;
      // Only hits from an attacker other than the owner
      if (source.getEntity() == null || source.getEntity() == entity) return true;
      // Only damage sources that carry an ability instance can be cancelled.
      ManasSkillInstance ability = tensuraSource.tensura$getAbilityInstance();
      if (ability == null || ability.getSkill() == null) return true;
      CompoundTag tag = instance.getOrCreateTag();
      long now = entity.level().getGameTime();
      // Example: magicCancelCooldown 30 and a cancel at game time 1000 store 1600, so hits before
      // tick 1600 pass through unhandled.
      if (now < tag.getLong(TAG_CANCEL_READY)) return true;
      NightmareUltSkillConfig.Solomon cfg = cfg();
      // The attacker's ability instance is put on cooldown, not the owner's skill.
      cancelAbility(ability, cfg.magicCancelDuration);
      // The cooldown is configured in seconds and converted to ticks at 20 per second to match
      // getGameTime.
      tag.putLong(TAG_CANCEL_READY, now + ((long)cfg.magicCancelCooldown * 20L));
      instance.markDirty();
      // Each successful cancel awards the owner mastery.
      instance.addMasteryPoint(entity);
      entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
      if (entity instanceof Player player) {
         player.displayClientMessage(
               Component.translatable("trnightmare.solomon.cancel.triggered", ability.getDisplayName())
                     .withStyle(ChatFormatting.LIGHT_PURPLE), true);
      }
      // Returns false only when the config says the cancelled hit is also negated.
      return !cfg.magicCancelNegatesHit;
   }

   public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
      // Applies whenever the skill is in a slot, with no toggle or side check. Example: a 0.5
      // multiplier turns 20 magic damage into 10.
      if (isInSlot(owner, instance) && TensuraDamageHelper.isTensuraMagic(source)) {
         amount.set(amount.get() * (float) cfg().spellDamageTakenMultiplier);
      }
      return true;
   }

   @Override
   public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
      // Outgoing scaling covers magic, holy and spiritual damage; e.g. a 1.5 multiplier turns 10
      // into 15.
      if (!isInSlot(owner, instance)) return true;
      if (TensuraDamageHelper.isTensuraMagic(source)
            || TensuraDamageHelper.isHoly(source)
            || TensuraDamageHelper.isSpiritual(source)) {
         amount.set(amount.get() * (float) cfg().magicDamageDealtMultiplier);
      }
      return true;
   }

   public static void cancelAbility(ManasSkillInstance ability, int seconds) {
      // Raises each mode's cooldown to at least the given value and never shortens one; cooldowns
      // 2 and 10 with a value of 5 become 5 and 10.
      for (int mode = 0; mode < ability.getModes(); mode++) {
         ability.setCoolDown(Math.max(ability.getCoolDown(mode), seconds), mode);
      }
      // Marked dirty even when no mode changed.
      ability.markDirty();
   }

   /**
    * A spell: a {@link Magic} skill or one tagged with Tensura's {@code MAGIC} skill tag.
    */
   public static boolean isSpell(ManasSkillInstance instance) {
      return instance.getSkill() instanceof Magic || instance.is(TensuraSkillTags.MAGIC);
   }

   /**
    * True if the entity has a Solomon bound through the Key of Demons, or holds the DUKE rank.
    */
   public static boolean isMagicalProdigy(LivingEntity entity) {
      // Either condition suffices; the rank test is not reached when a bound Solomon is found.
      return KeyOfDemons.solomonOf(entity) != null || KeyOfDemons.rankOf(entity) == GoeticRank.DUKE;
   }

   /**
    * Masters every spell the entity has learned, skipping already-mastered ones.
    */
   public static void masterAllMagic(LivingEntity entity) {
      SkillStorage storage = SkillAPI.getSkillsFrom(entity);
      boolean changed = false;
      // Iterate over a copy of the learned skills.
      for (ManasSkillInstance spell : new ArrayList<>(storage.getLearnedSkills())) {
         // Instances with negative mastery are never touched.
         if (spell.getMastery() < 0.0D) {
            continue;
         }
         if (!isSpell(spell) || spell.isMastered(entity)) {
            continue;
         }
         if (spell.getSkill() instanceof TensuraSkill tensuraSkill) {
            // Adds exactly the remaining gap, so skill-specific mastery handling runs before the
            // direct set below.
            tensuraSkill.addMasteryPoint(spell, entity, spell.getMaxMastery() - spell.getMastery());
         }
         // Fallback if addMasteryPoint did not reach full mastery.
         if (!spell.isMastered(entity)) {
            spell.setMastery(spell.getMaxMastery());
         }
         // Each changed spell is marked dirty, while the storage is marked only once, after the
         // loop, and only if at least one spell changed.
         spell.markDirty();
         changed = true;
      }
      if (changed) {
         storage.markDirty();
      }
   }

   /**
    * Teaches every {@link AspectualMagic} not yet learned, recording the ids of newly learned ones
    * in {@code granted} if given, and for players awards all recipes and smithing schematics.
    */
   public static void allOfCreation(LivingEntity entity, @Nullable ListTag granted) {
      // Walks every registered skill, skipping Aspectual Magic the entity already holds.
      for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
         if (skill instanceof AspectualMagic && !SkillUtils.hasSkill(entity, skill)) {
            // Granted without Magicule cost.
            TensuraSkillInstance learned = new TensuraSkillInstance(skill);
            learned.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            // An id is recorded only when learnSkill reports success and a list was supplied.
            if (SkillHelper.learnSkill(entity, learned) && granted != null) {
               ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
               if (id != null) {
                  granted.add(StringTag.valueOf(id.toString()));
               }
            }
         }
      }

      // Non-player entities receive only the magic; recipes and schematics are unlocked for server
      // players alone.
      if (entity instanceof ServerPlayer sp) {
         sp.awardRecipes(sp.server.getRecipeManager().getRecipes());
         TensuraSmithingCompat.unlockAllSchematics(sp);
      }
   }

}
