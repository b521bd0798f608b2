package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PrideManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SecretiveManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.WiseManasSkill;
import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import dev.shadowako.nightmareutils.registry.NightmareUtilsSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManasUtils extends SkillUtils {
   public static NightmarePersonalityConfig PersonalityConfig() {
      return ConfigRegistry.getConfig(NightmarePersonalityConfig.class);
   }

   public static MutableComponent retranslation(EgoInstance eInstance, int thresh, LivingEntity caster) {
      int stage = Math.max(1, Math.min(5, thresh + 1));
      boolean friendly = eInstance.getAdmiration() >= eInstance.getAnimosity();
      String tone = friendly ? "friendly" : "hostile";
      String egoVoiceKey = getEgoVoiceKey(eInstance);
      MutableComponent line;
      if (isCustomEgoVoice(egoVoiceKey)) {
         line = Component.translatable("trnightmare.ego.dynamic." + egoVoiceKey + ".stage." + stage + "." + tone);
      } else {
         line = Component.translatable("trnightmare.ego.dynamic.stage." + stage + "." + tone);
      }

      return buildSpeakerLine(eInstance, line);
   }

   public static MutableComponent retranslation(EgoInstance eInstance, int start, boolean success, LivingEntity caster) {
      int stage = Math.max(1, Math.min(5, eInstance.getEgo().egoThreshold(eInstance) + 1));
      boolean friendly = eInstance.getAdmiration() >= eInstance.getAnimosity();
      String tone = friendly ? "friendly" : "hostile";
      String egoVoiceKey = getEgoVoiceKey(eInstance);
      String token = getTrackedEventToken(start);
      MutableComponent line;
      if (isCustomEgoVoice(egoVoiceKey) && token != null) {
         String stageKey = "trnightmare.ego.dynamic." + egoVoiceKey + ".stage." + stage + "." + tone;
         String genericStageKey = "trnightmare.ego.dynamic.stage." + stage + "." + tone;
         String eventKey = "trnightmare.ego.dynamic." + egoVoiceKey + ".event." + token + "." + tone;
         String stageText = resolveSpeechText(stageKey, resolveSpeechText(genericStageKey, ""));
         String eventText = resolveSpeechText(eventKey, stageText);
         MutableComponent stageLine = Component.literal(stageText);
         MutableComponent eventLine = Component.literal(eventText);
         line = Component.translatable("trnightmare.ego.dynamic.compose", stageLine, eventLine);
      } else {
         MutableComponent eventName = Component.translatable(getEventNameKey(start));
         line = Component.translatable("trnightmare.ego.dynamic.event.stage." + stage + "." + tone, eventName);
      }

      if (success) {
         line = Component.translatable("trnightmare.ego.dynamic.event.alert", line);
      }

      return buildSpeakerLine(eInstance, line);
   }

   private static String getEgoVoiceKey(EgoInstance instance) {
      String customVoiceKey = resolveCustomVoiceKey(instance);
      if (customVoiceKey != null) {
         return customVoiceKey;
      } else {
         ResourceLocation id = instance.getId();
         return id == null ? "generic" : id.getPath().replace('/', '_');
      }
   }

   @Nullable
   private static String resolveCustomVoiceKey(EgoInstance instance) {
      if (instance == null) {
         return null;
      } else {
         String egoKey = instance.getId() == null ? "" : instance.getId().getPath().toLowerCase(Locale.ROOT);
         switch (egoKey) {
            case "jeanne":
               return "jeanne";
            default:
               if (!instance.hasName()) {
                  return null;
               } else {
                  String name = instance.getName();
                  if (name != null && !name.isBlank()) {
                     String normalizedName = name.strip().toLowerCase(Locale.ROOT);
                     return switch (egoKey) {
                        case "wisdom" -> normalizedName.equals("ciel") ? "ciel" : null;
                        case "justice" -> normalizedName.equals("michael") ? "michael" : null;
                        case "greed" -> normalizedName.equals("maria") ? "maria" : null;
                        case "lust" -> normalizedName.equals("elowen") ? "elowen" : null;
                        case "pride" -> {
                           if (normalizedName.equals("argo")) {
                              yield "argo";
                           } else {
                              yield normalizedName.equals("kaizo") ? "kaizo" : null;
                           }
                        }
                        case "wrath" -> normalizedName.equals("tama") ? "tama" : null;
                        case "nun" -> normalizedName.equals("jeanne") ? "jeanne" : null;
                        default -> null;
                     };
                  } else {
                     return null;
                  }
               }
         }
      }
   }

   private static boolean isCustomEgoVoice(String egoVoiceKey) {
      return switch (egoVoiceKey) {
         case "envy", "pride", "gluttony", "greed", "lust", "wrath", "sloth", "wisdom", "justice", "nun", "jeanne", "patient", "paladin", "joyful", "hopeful",
            "argo", "ciel", "michael", "maria", "tama", "kaizo", "elowen", "vanity" -> true;
         default -> false;
      };
   }

   public static String resolveReactionKey(EgoInstance instance, String fallbackKey, String context) {
      if (instance != null && fallbackKey != null && !fallbackKey.isBlank() && context != null && !context.isBlank()) {
         String customVoiceKey = resolveCustomVoiceKey(instance);
         if (customVoiceKey == null) {
            return fallbackKey;
         } else {
            boolean friendly = instance.getAdmiration() >= instance.getAnimosity();
            String tone = friendly ? "friendly" : "hostile";
            String toneKey = "trnightmare.ego.dynamic." + customVoiceKey + ".speech." + context + "." + tone;
            String toneText = resolveSpeechText(toneKey, "");
            if (!toneText.isBlank()) {
               return toneKey;
            } else {
               String baseKey = "trnightmare.ego.dynamic." + customVoiceKey + ".speech." + context;
               return resolveSpeechText(baseKey, "").isBlank() ? fallbackKey : baseKey;
            }
         }
      } else {
         return fallbackKey;
      }
   }

   public static MutableComponent resolveSpeech(EgoInstance instance, String fallbackKey, String context, Object... args) {
      String key = resolveReactionKey(instance, fallbackKey, context);
      return args.length == 0 ? Component.translatable(key) : Component.translatable(key, args);
   }

   private static String resolveSpeechText(String key, String fallback) {
      String translated = Language.getInstance().getOrDefault(key);
      return translated != null && !translated.isBlank() && !translated.equals(key) ? translated : fallback;
   }

   @Nullable
   private static String getTrackedEventToken(int start) {
      return switch (start) {
         case 1 -> "sleep";
         case 3 -> "weather_change";
         case 4 -> "respawn";
         case 6 -> "death";
         case 9 -> "subordinate_death";
         case 10 -> "kill";
         case 11 -> "tame";
         default -> null;
      };
   }

   private static @NotNull String getEventNameKey(int start) {
      return switch (start) {
         case 1 -> "trnightmare.ego.dynamic.event.name.sleep";
         case 2 -> "trnightmare.ego.dynamic.event.name.damage_dealt";
         case 3 -> "trnightmare.ego.dynamic.event.name.weather_shift";
         case 4 -> "trnightmare.ego.dynamic.event.name.respawn";
         case 5 -> "trnightmare.ego.dynamic.event.name.item_consumed";
         case 6 -> "trnightmare.ego.dynamic.event.name.death";
         case 7 -> "trnightmare.ego.dynamic.event.name.new_contact";
         case 8 -> "trnightmare.ego.dynamic.event.name.status_effect";
         case 9 -> "trnightmare.ego.dynamic.event.name.subordinate_signal";
         case 10 -> "trnightmare.ego.dynamic.event.name.kill_confirmed";
         case 11 -> "trnightmare.ego.dynamic.event.name.entity_tamed";
         case 12 -> "trnightmare.ego.dynamic.event.name.skill_learned";
         case 13 -> "trnightmare.ego.dynamic.event.name.skill_lost";
         case 14 -> "trnightmare.ego.dynamic.event.name.damage_taken";
         default -> "trnightmare.ego.dynamic.event.name.activity";
      };
   }

   private static MutableComponent buildSpeakerLine(EgoInstance eInstance, MutableComponent line) {
      String name;
      if (eInstance.hasName()) {
         name = eInstance.getName();
      } else if (eInstance.getSkill() != null) {
         name = Objects.requireNonNull(eInstance.getSkill().getName()).getString();
      } else {
         name = eInstance.getEgo().getDisplayName().getString();
      }

      MutableComponent signal = Component.literal("«" + name + "»").append(": ").append(line);
      return signal.withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
   }

   public static CloneEntity summonSkill(ManasSkillInstance instance, LivingEntity user, Level level, double EP, double initialEP, Vec3 targetVec) {
      EntityType<CloneEntity> type = (EntityType)HumanEntityTypes.CLONE.get();
      CloneEntity clone = new CloneEntity(type, level);
      clone.setSkill(instance);
      clone.copyStatsAndSkills(user, CloneEntity.CopySkill.NONE, true);
      CloneEntity.copyStatusEffect(user, clone, CloneEntity.CopySkill.NONE, false);
      clone.setHealth(clone.getMaxHealth());
      EnergyHelper.setMaxMagicule(clone, EP);
      EnergyHelper.setMaxAura(clone, (double)50.0F);
      IExistence existence = TensuraStorages.getExistenceFrom(clone);
      existence.setMagicule(Math.min(initialEP, EP));
      existence.markDirty();
      clone.setPos(targetVec);
      CloneEntity.copyRotation(user, clone);
      clone.setLife(-10);
      level.addFreshEntity(clone);
      level.playSound((Player)null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_SPLIT.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
      double size = clone.getAttributeValue(Attributes.SCALE) * (double)4.0F;
      TensuraParticleHelper.addServerAuraParticles(clone, TensuraParticleUtils.getBlackAura(0.5F, (float)size, -0.3F), 10, 0.01);
      return clone;
   }

   public static void awakenGluttony(EgoInstance instance, LivingEntity user) {
      IExistence ep = TensuraStorages.getExistenceFrom(user);
      if (user instanceof ServerPlayer player) {
         Level level = user.level();
         double maxMagicule = TRNHelper.getBaseMaxMagicule(user);
         ManasSkillInstance sourceSkill = instance.getSkillInstance(user);
         if (sourceSkill == null) {
            return;
         }
         CloneEntity newClone = summonSkill(sourceSkill, user, level, maxMagicule, ep.getMagicule(), user.position());
         newClone.tame(player);
         TensuraSkillInstance bSteal = new TensuraSkillInstance(sourceSkill.getSkill());
         bSteal.setMastery(bSteal.getMaxMastery());
         bSteal.getOrCreateTag().putBoolean("NoMagiculeCost", true);
         newClone.getPersistentData().putBoolean("trnightmare_raphael_nm_exempt", true);
         TensuraSkillInstance skill = new TensuraSkillInstance(NightmareUtilsSkills.SENTIENT.get());
         skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
         SkillAPI.getSkillsFrom(newClone).learnSkill(skill);
         SkillAPI.getSkillsFrom(newClone).learnSkill(bSteal);
         newClone.getPersistentData().putUUID("owner", user.getUUID());
         newClone.getPersistentData().putString("label", instance.getLabel());
         CloneEntity.copyEffects(user, newClone);
         newClone.setHealth(user.getHealth());
         ep.markDirty();

         for (EquipmentSlot slot : EquipmentSlot.values()) {
            newClone.addFakeItem(slot, user.getItemBySlot(slot).copy());
         }

         CloneEntity.copyRotation(user, newClone);
         instance.markDirty();
         newClone.setLife(-10);
         player.level().playSound((Player)null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
      }

   }

   public static void awakenMichael(EgoInstance instance, LivingEntity user) {
      ManasSkillInstance skill = instance.getSkillInstance(user);
      if (skill == null) {
         return;
      }
      IExistence ep = TensuraStorages.getExistenceFrom(user);
      Level level = user.level();
      double maxMagicule = TRNHelper.getBaseMaxMagicule(user);
      CloneEntity newClone = summonSkill(instance.getSkillInstance(user), user, level, maxMagicule, ep.getMagicule(), user.position());
      TensuraSkillInstance cloneSkill = new TensuraSkillInstance(skill.getSkill());
      cloneSkill.setMastery(cloneSkill.getMaxMastery());
      cloneSkill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
      SkillAPI.getSkillsFrom(newClone).learnSkill(cloneSkill);
      newClone.getPersistentData().putBoolean("trnightmare_raphael_nm_exempt", true);
      newClone.getPersistentData().putUUID("targetPlayer", user.getUUID());
      SubordinateHelper.setAggressive(newClone);
      TensuraSkillInstance sentient = new TensuraSkillInstance(NightmareUtilsSkills.SENTIENT.get());
      sentient.getOrCreateTag().putBoolean("NoMagiculeCost", true);
      SkillAPI.getSkillsFrom(newClone).learnSkill(sentient);
      CloneEntity.copyEffects(user, newClone);
      newClone.setHealth(newClone.getMaxHealth());
      ep.markDirty();
      EgoAPI.getFrom(newClone).acquireEgo(instance);
      if (user instanceof ServerPlayer player) {
         player.level().playSound((Player)null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
         newClone.setProfile(new ResolvableProfile(player.getGameProfile()));
      }

      CloneEntity.copyRotation(user, newClone);
      instance.markDirty();
      EgoAPI.getFrom(user).removeEgo(instance);
      SkillAPI.getSkillsFrom(user).getSkill(Objects.requireNonNull(instance.getSkill())).ifPresent((e) -> {
         e.getOrCreateTag().putBoolean("Michaeled", true);
      });
      newClone.setTarget(user);
   }

   public static MutableComponent appendName(ManasSkillInstance instance, String translate) {
      return Component.literal("«").append(Component.literal("Name")).append("»: ").append(Component.translatable(translate));
   }

   @Nullable
   public static ManasSkillInstance applyNamedManasSkill(EgoInstance instance, LivingEntity user, String name) {
      if (instance != null && user != null && name != null && !name.isBlank()) {
         if (!(user instanceof ServerPlayer)) {
            return null;
         } else {
            if (!instance.getOrCreateTag().getBoolean("manasReady") && EgoEvolutionHelper.getConfirmedStage(instance) < 4) {
               return null;
            } else {
                String normalizedName = sanitizeManasName(name);
                if (normalizedName.isBlank()) {
                    return null;
                }
               ManasSkill targetSkill = resolveNamedManasSkill(instance, user);
               if (instance.getSkill() == UltimateSkills.ASTRAL_LIGHT.get() && SkillAPI.getSkillsFrom(user).getSkill((ManasSkill) UltimateSkills.ASTRAL_LIGHT.get()).isPresent()) {
                  return SkillAPI.getSkillsFrom(user).getSkill((ManasSkill)UltimateSkills.ASTRAL_LIGHT.get()).get();
               }

               if (targetSkill == null) {
                  return null;
               } else {
                  ManasSkillInstance namedSkill = SkillAPI.getSkillsFrom(user).getSkill(targetSkill).orElse(null);
                  if (namedSkill == null) {
                     namedSkill = targetSkill.createDefaultInstance();
                     SkillAPI.getSkillsFrom(user).learnSkill(namedSkill);
                  }

                  ManasSkillEligibilityHelper.applyNoMagiculeCost(namedSkill);
                  ManasSkillInstance sourceInstance = instance.getSkillInstance(user);
                  if (sourceInstance != null && sourceInstance != namedSkill) {
                     namedSkill.setMastery(sourceInstance.getMastery());
                  }

                  syncManasSkillName(instance, user, normalizedName, targetSkill);
                  if (targetSkill instanceof WiseManasSkill) {
                     WiseManasSkill.configureSource(namedSkill, user);
                  }

                  if (instance.getSkill() != targetSkill) {
                     instance.setSkill(namedSkill);
                     instance.markDirty();
                  }

                  return namedSkill;
               }
            }
         }
      } else {
         return null;
      }
   }

   public static void syncManasSkillName(EgoInstance instance, LivingEntity user, String name) {
      if (instance != null && user != null && name != null) {
          String normalizedName = sanitizeManasName(name);
          if (normalizedName.isBlank()) {
              return;
          }

         syncManasSkillName(instance, user, normalizedName, resolveNamedManasSkill(instance, user));
      }
   }

   private static void syncManasSkillName(EgoInstance instance, LivingEntity user, String normalizedName, @Nullable ManasSkill targetSkill) {
      if (instance != null && user != null && normalizedName != null && !normalizedName.isBlank()) {
         ManasSkill resolvedTarget = targetSkill == null ? resolveNamedManasSkill(instance, user) : targetSkill;
         if (resolvedTarget == null) {
            return;
         }

         boolean egoNameChanged = !normalizedName.equals(instance.getOrCreateTag().getString("trnightmare_manas_skill_name"))
            || !normalizedName.equals(instance.getOrCreateTag().getString("name"));
         instance.getOrCreateTag().putString("trnightmare_manas_skill_name", normalizedName);
         instance.getOrCreateTag().putString("name", normalizedName);
         if (egoNameChanged) {
            instance.markDirty();
         }

         List<ManasSkillInstance> candidates = new ArrayList<>();

         for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(user).getLearnedSkills()) {
            if (learned != null && (learned.getSkill() == resolvedTarget || learned.getSkill() == instance.getSkill())) {
               candidates.add(learned);
            }
         }

         if (instance.getSkillInstance(user) != null) {
            candidates.add(instance.getSkillInstance(user));
         }

         if (resolvedTarget != null) {
            ManasSkillInstance targetInstance = SkillAPI.getSkillsFrom(user).getSkill(resolvedTarget).orElse(null);
            if (targetInstance != null) {
               candidates.add(targetInstance);
            }
         }

         for (ManasSkillInstance skillInstance : candidates) {
            if (skillInstance != null) {
               applyCustomNameToSkill(skillInstance, normalizedName);
            }
         }
      }
   }

   private static void applyCustomNameToSkill(ManasSkillInstance skillInstance, String normalizedName) {
      if (skillInstance != null && normalizedName != null && !normalizedName.isBlank()) {
         CompoundTag tag = skillInstance.getOrCreateTag();
         String existingName = tag.getString("trnightmare_manas_skill_name");
         String existingDisplayName = tag.getString("name");
         boolean noPlunder = tag.getBoolean("no_plundering");
         boolean noSkillPlunder = tag.getBoolean("no_skill_plunder");
         if (normalizedName.equals(existingName) && normalizedName.equals(existingDisplayName) && noPlunder && noSkillPlunder) {
            return;
         }

          tag.putString("trnightmare_manas_skill_name", normalizedName);
          tag.putString("name", normalizedName);
          tag.putBoolean("no_plundering", true);
          tag.putBoolean("no_skill_plunder", true);
          skillInstance.markDirty();
      }
   }

    public static String sanitizeManasName(String raw) {
        if (raw == null) {
            return "";
        }

        String sanitized = raw.strip();
        sanitized = sanitized.replaceAll("[\\p{C}&&[^\\n\\r\\t]]", "");
        sanitized = sanitized.replaceAll("[\\u0000-\\u001F\\u007F]", "");
        sanitized = sanitized.replaceAll("\\s+", " ");
        return sanitized.trim();
    }

   @Nullable
   public static ManasSkill resolveNamedManasSkill(EgoInstance instance, LivingEntity user) {
      if (instance != null && user != null) {
         ManasSkill currentSkill = instance.getSkill();
         if (!(currentSkill instanceof PrideManasSkill) && !(currentSkill instanceof WiseManasSkill) && !(currentSkill instanceof SecretiveManasSkill)) {
            if (instance.getEgo() == PersonalityRegistry.NUN.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.METATRON.get()) ? (ManasSkill) UltimateSkills.NUN_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.PATIENT.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.GABRIEL.get()) ? (ManasSkill) UltimateSkills.PATIENT_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.PALADIN.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.URIEL_LORD_OF_VOW.get()) ? (ManasSkill) UltimateSkills.PALADIN_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.JOYFUL.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.RAGUEL.get()) ? (ManasSkill) UltimateSkills.JOYFUL_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.HOPEFUL.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.SARIEL.get()) ? (ManasSkill) UltimateSkills.HOPEFUL_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.ENVY.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.LEVIATHAN.get()) ? (ManasSkill) UltimateSkills.ENVY_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.GLUTTONY.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.BEELZEBUTH.get()) ? (ManasSkill) UltimateSkills.GLUTTONY_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.GREED.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.MAMMON.get()) ? (ManasSkill) UltimateSkills.GREEDY_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.LUST.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.ASMODEUS.get()) ? (ManasSkill) UltimateSkills.LUST_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.PRIDE.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.LUCIFER.get()) ? (ManasSkill) UltimateSkills.PRIDE_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.WRATH.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.SATANAEL.get()) ? (ManasSkill) UltimateSkills.WRATH_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.SLOTH.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.BELPHEGOR.get()) ? (ManasSkill) UltimateSkills.SLOTH_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.WISDOM.get()) {
               return !hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.RAPHAEL_KNOWLEDGE.get()) && !hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.RAPHAEL_WISDOM.get()) ? null : (ManasSkill) UltimateSkills.WISE_MANAS.get();
            } else if (instance.getEgo() == PersonalityRegistry.JUSTICE.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.MICHAEL.get()) ? (ManasSkill) UltimateSkills.JUSTICE_MANAS.get() : null;
            } else if (instance.getEgo() == PersonalityRegistry.SECRETIVE.get()) {
               return hasOwnedUltimateSkill(user, (ManasSkill) UltimateSkills.RAZIEL.get()) ? (ManasSkill) UltimateSkills.SECRETIVE_MANAS.get() : null;
            } else {
               return null;
            }
         } else {
            return currentSkill;
         }
      } else {
         return null;
      }
   }

   private static boolean hasOwnedUltimateSkill(LivingEntity user, ManasSkill skill) {
      return skill != null && SkillAPI.getSkillsFrom(user).getSkill(skill).isPresent();
   }

   public static int creativeGrantEgo(ResourceLocation skillId, Entity target, ResourceLocation egoId) {
      if (target instanceof LivingEntity living) {
         if (SkillAPI.getSkillRegistry().get(skillId) != null && EgoAPI.getEgoRegistry().get(egoId) != null) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            Ego ego = EgoAPI.getEgoRegistry().get(egoId);
            ManasSkillInstance instance = skill.createDefaultInstance();
            if (SkillAPI.getSkillsFrom(living).getSkill(skill).isPresent()) {
               instance = SkillAPI.getSkillsFrom(living).getSkill(skill).get();
            }

            EgoAPI.getFrom(living).acquireEgo(new EgoInstance(ego, instance.getSkill(), living.getUUID()));
         }

         return 1;
      } else {
         return 0;
      }
   }

   @Nullable
   public static EgoInstance resolveEgoSelection(Entity target, String egoLabel) {
      if (target instanceof Player player) {
         HashMap<String, EgoInstance> labels = new HashMap<>();
         EgoAPI.getFrom(player).getEgos().forEach((x) -> labels.put(x.getLabel(), x));
         return resolveLabelInput(labels, egoLabel, player);
      } else {
         return null;
      }
   }

   public static int egoGetStat(Entity target, String egoLabel) {
      if (target instanceof Player player) {
         EgoInstance instance = resolveEgoSelection(target, egoLabel);
         if (instance != null) {
            String skillName = "N/A or " + instance.getDisplayName().getString();
            if (instance.getSkillInstance(player) != null) {
               skillName = "N/A or " + instance.getSkillInstance(player).getDisplayName().getString();
               player.displayClientMessage(Component.literal("Skill: " + instance.getSkillInstance(player).getSkill().getName().getString()), false);
            }

            if (instance.hasName()) {
               skillName = instance.getName();
            }

            player.displayClientMessage(Component.literal("Name: " + skillName), false);
            player.displayClientMessage(Component.literal("Social points: " + instance.getSocialPoints()), false);
            player.displayClientMessage(Component.literal("Admiration: " + instance.getAdmiration()), false);
            player.displayClientMessage(Component.literal("Animosity: " + instance.getAnimosity()), false);
            player.displayClientMessage(Component.literal(instance.toNBT().toString()), false);
         }

         return 1;
      } else {
         return 0;
      }
   }

   public static int egoEditStat(Entity target, String egoLabel, int integer, int stat, @Nullable ResourceLocation ultimate) {
      if (target instanceof Player player) {
         EgoInstance instance = resolveEgoSelection(target, egoLabel);
         if (instance != null) {
            switch (stat) {
               case 1 -> instance.setSocialPoints(integer);
               case 2 -> instance.setAdmiration(integer);
               case 3 -> instance.setAnimosity(integer);
               default -> {
                  if (ultimate != null && SkillAPI.getSkillRegistry().get(ultimate) != null) {
                     instance.setSkill(SkillAPI.getSkillRegistry().get(ultimate));
                  }
               }
            }
         }

         return 1;
      } else {
         return 0;
      }
   }

   public static int egoName(Entity target, String egoLabel, String options) {
      if (target instanceof Player player) {
         EgoInstance instance = resolveEgoSelection(target, egoLabel);
         if (instance != null) {
            boolean unlocked = instance.hasName();
            if (!unlocked) {
               if (!isManasReady(instance)) {
                  player.displayClientMessage(Component.literal("Ego is not ready for Manas naming yet."), false);
                  return 0;
               }

               if (TRNHelper.getBaseMaxMagicule(player) < ConfigRegistry.getConfig(GeneralEgoConfig.class).General.nameCostMultiplier * instance.getNameCost()) {
                  player.displayClientMessage(Component.literal("Not enough magicule to name this ego."), false);
                  return 0;
               }

               EnergyHelper.setMaxMagicule(player, TRNHelper.getBaseMaxMagicule(player) - ConfigRegistry.getConfig(GeneralEgoConfig.class).General.nameCostMultiplier * instance.getNameCost());
               TensuraStorages.getExistenceFrom(player).setMagicule(EnergyHelper.getMaxMagicule(player));
            }

            instance.setName(options);
            ManasSkillInstance namedSkill = applyNamedManasSkill(instance, player, options);
            Changeable message;
            if (namedSkill != null) {
               if (namedSkill.getSkill() == UltimateSkills.ASTRAL_LIGHT.get() && options.contentEquals("Velda")) {
                  namedSkill.getOrCreateTag().putBoolean("Byakko", true);
               }

               if (player instanceof ServerPlayer name && PlayerManasHelper.isNamedPlayerManas(name)) {
                  UUID ownerId = TensuraStorages.getExistenceFrom(name).getPermanentOwner();
                  if (ownerId != null) {
                     ServerPlayer owner = name.server.getPlayerList().getPlayer(ownerId);
                     if (owner != null) {
                        PlayerManasHelper.linkPlayerManasToHost(name, owner);
                     }
                  }
               }

               message = Changeable.of(Component.translatable("trnightmare.ego.name", namedSkill.getDisplayName(), instance.getName()));
            } else {
               message = Changeable.of(Component.translatable("trnightmare.ego.name.no_skill", instance.getLabel(), instance.getName()));
            }

            if (message.isPresent()) {
               player.sendSystemMessage((Component)message.get());
            }
         }

         return 1;
      } else {
         return 0;
      }
   }

   private static boolean isManasReady(EgoInstance instance) {
      if (instance == null) {
         return false;
      } else if (instance.getOrCreateTag().getBoolean("manasReady")) {
         return true;
      } else if (EgoEvolutionHelper.getConfirmedStage(instance) >= 4) {
         instance.getOrCreateTag().putBoolean("manasReady", true);
         instance.markDirty();
         return true;
      } else {
         return false;
      }
   }

   @Nullable
   private static EgoInstance resolveLabelInput(Map<String, EgoInstance> labels, String input, @Nullable Player player) {
      EgoInstance exact = labels.get(input);
      if (exact != null) {
         return exact;
      } else {
         String normalizedInput = normalizeLabel(input);
         EgoInstance labelPrefix = null;
         boolean prefixAmbiguous = false;
         EgoInstance displayLabel = null;

         for (Map.Entry<String, EgoInstance> entry : labels.entrySet()) {
            String label = entry.getKey();
            if (label != null) {
               String normalizedLabel = normalizeLabel(label);
               if (normalizedLabel.equals(normalizedInput)) {
                  return entry.getValue();
               }

               if (normalizedLabel.startsWith(normalizedInput)) {
                  if (labelPrefix != null) {
                     prefixAmbiguous = true;
                  }

                  labelPrefix = entry.getValue();
               }

               if (label.equalsIgnoreCase(input)) {
                  displayLabel = entry.getValue();
               }
            }
         }

         String fuzzyInput = normalizeFuzzy(input);
         EgoInstance fuzzyMatch = null;

         for (EgoInstance instance : labels.values()) {
            if (instance != null) {
               if (normalizeFuzzy(instance.getDisplayName().getString()).equals(fuzzyInput)) {
                  if (fuzzyMatch != null) {
                     fuzzyMatch = null;
                     break;
                  }

                  fuzzyMatch = instance;
               } else if (instance.getSkill() != null
                  && instance.getSkill().getRegistryName() != null
                  && normalizeFuzzy(instance.getSkill().getRegistryName().getPath()).equals(fuzzyInput)) {
                  if (fuzzyMatch != null) {
                     fuzzyMatch = null;
                     break;
                  }

                  fuzzyMatch = instance;
               } else if (player != null
                  && instance.getSkillInstance(player) != null
                  && normalizeFuzzy(instance.getSkillInstance(player).getDisplayName().getString()).equals(fuzzyInput)) {
                  if (fuzzyMatch != null) {
                     fuzzyMatch = null;
                     break;
                  }

                  fuzzyMatch = instance;
               }
            }
         }

         if (displayLabel != null) {
            return displayLabel;
         } else {
            return fuzzyMatch != null ? fuzzyMatch : (prefixAmbiguous ? null : labelPrefix);
         }
      }
   }

   private static String normalizeLabel(String label) {
      return normalizeCommandValue(label);
   }

   private static String normalizeFuzzy(String value) {
      return normalizeCommandValue(value);
   }

   private static String normalizeCommandValue(String value) {
      String normalized = Objects.toString(value, "").replaceAll("§.", "").toLowerCase(Locale.ROOT);
      normalized = normalized.replaceAll("[^\\p{L}\\p{N}]", "");
      return normalized;
   }

   public static void creativeGrantEgo(ManasSkillInstance instance, LivingEntity user) {
      EgoAPI.getFrom(user).acquireEgo(new EgoInstance((Ego) PersonalityRegistry.NEUTRAL.get(), instance.getSkill(), user.getUUID()));
   }

   public static void creativeAwakenEgo(ManasSkillInstance instance, LivingEntity user) {
      EgoAPI.getFrom(user).acquireEgo(CollectionUtils.getAssigned(instance).createInstance(instance, user));
   }
}
