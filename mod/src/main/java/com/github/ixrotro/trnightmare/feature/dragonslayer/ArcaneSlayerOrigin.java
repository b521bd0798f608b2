package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.ArcaneSlayerConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Learning an Arcane Slayer element.
 *
 * Decides which elements an entity knows, whether a player may learn another
 * one, and what teach() grants: the root skill, the unique-slayer claim, a
 * message, a sound and an advancement.
 */
public final class ArcaneSlayerOrigin {
  private ArcaneSlayerOrigin() {}

  /**
   * Only LEARNED is success. BLOCKED comes from teach() when the root skill is unregistered or was
   * not kept after learning.
   */
  public enum Result {
    LEARNED, ALREADY, CATEGORY, FULL, BLOCKED, UNPROVEN, TAKEN;
    public boolean success() { return this == LEARNED; }
  }

  /** True if the entity has the element's root skill. Non-players also count as
   *  knowing it when they have the element's bellow. */
  public static boolean knows(LivingEntity entity, ArcaneSlayerElement element) {
    if (hasSkill(entity, element.rootSkillId())) return true;
    // A player needs the root skill itself; the bellow alone counts only for non-players.
    return !(entity instanceof Player) && hasSkill(entity, element.bellow());
  }

  /** The first non-dragon element this entity knows, or null. */
  @Nullable
  public static ArcaneSlayerElement element(LivingEntity entity) {
    // "First" follows declaration order. Dragon elements are never returned, so a player holding
    // only dragon elements gets null.
    for (ArcaneSlayerElement element : ArcaneSlayerElement.values()) {
      if (!element.dragon() && knows(entity, element)) return element;
    }
    return null;
  }

  /** Whether the entity already knows any apex element. */
  public static boolean knowsApex(LivingEntity entity) {
    for (ArcaneSlayerElement element : ArcaneSlayerElement.values()) {
      if (element.apex() && knows(entity, element)) return true;
    }
    return false;
  }

  /** Whether the entity knows any element of this category. */
  public static boolean hasCategory(LivingEntity entity, SlayerCategory category) {
    for (ArcaneSlayerElement element : ArcaneSlayerElement.values()) {
      if (element.category() == category && knows(entity, element)) return true;
    }
    return false;
  }

  /** The verdict for handing this element to this player. Does not grant. */
  public static Result check(Player player, ArcaneSlayerElement element) {
    // The order of the checks decides which refusal is shown. For example, a player who already
    // knows an element gets ALREADY, never TAKEN.
    if (knows(player, element)) return Result.ALREADY;
    if (UniqueSlayers.taken(player, element)) return Result.TAKEN;
    if (SlayerCategory.conflict(player, element.category()) != null) return Result.CATEGORY;
    // Apex elements need ApexGate's approval.
    if (element.apex() && !ApexGate.worthy(player)) return Result.UNPROVEN;
    // Since element() ignores dragon elements, this limit counts only god and devil elements.
    if (!ArcaneSlayerConfig.get().Origin.allowSeveralElements && element(player) != null) {
      return Result.FULL;
    }
    return Result.LEARNED;
  }

  /** The refusal line for a given verdict. */
  public static Component refusal(Player player, ArcaneSlayerElement element, Result result) {
    return switch (result) {
      case ALREADY -> Component.translatable(
          "trnightmare.arcane_slayer.teach.already." + element.category().id(), element.displayName());
      case CATEGORY -> {
        // The conflicting category held by the player, DRAGON if none is found.
        SlayerCategory held = SlayerCategory.conflict(player, element.category());
        // conflict() is queried again here, because the category may have changed since check()
        // ran.
        yield SlayerCategory.refusal(held == null ? SlayerCategory.DRAGON : held, element.category());
      }
      case FULL -> {
        ArcaneSlayerElement own = element(player);
        yield Component.translatable("trnightmare.arcane_slayer.teach.full." + element.category().id(),
            own == null ? Component.empty() : own.displayName(), element.displayName());
      }
      case UNPROVEN -> ApexGate.refusal(element.displayName());
      case TAKEN -> Component.translatable("trnightmare.arcane_slayer.teach.taken", element.displayName());
      // Covers BLOCKED, and LEARNED if it is ever passed in.
      default -> Component.translatable("trnightmare.arcane_slayer.teach.blocked", element.displayName());
    };
  }

  /** Teaches the element's root skill to a player, reporting any refusal in chat. */
  public static Result teach(ServerPlayer player, ArcaneSlayerElement element) {
    Result blocked = check(player, element);
    if (blocked != Result.LEARNED) {
      // copy() turns the Component into a MutableComponent so it can be styled. ALREADY is shown
      // in gray, every other refusal in red.
      player.sendSystemMessage(refusal(player, element, blocked).copy()
          .withStyle(blocked == Result.ALREADY ? ChatFormatting.GRAY : ChatFormatting.RED));
      return blocked;
    }
    ManasSkill root = element.rootSkill();
    if (root == null) {
      player.sendSystemMessage(refusal(player, element, Result.BLOCKED).copy().withStyle(ChatFormatting.RED));
      return Result.BLOCKED;
    }
    SkillHelper.learnSkill(player, root);
    // Confirms the skill was really added before anything else is granted.
    if (SkillAPI.getSkillsFrom(player).getSkill(root).isEmpty()) {
      player.sendSystemMessage(refusal(player, element, Result.BLOCKED).copy().withStyle(ChatFormatting.RED));
      return Result.BLOCKED;
    }
    // The unique claim is made only after learning is confirmed, so a failed learn never reserves
    // the element.
    UniqueSlayers.claim(player, element);
    player.sendSystemMessage(Component.translatable(
        "trnightmare.arcane_slayer.teach." + element.id(), element.displayName())
        .withStyle(ChatFormatting.DARK_AQUA));
    // A null player makes the sound reach every nearby listener, including this player.
    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
        element.category() == SlayerCategory.GOD
            ? SoundEvents.WITHER_SPAWN : SoundEvents.ELDER_GUARDIAN_CURSE,
        SoundSource.PLAYERS, 0.6f, 1.3f);
    // GOD elements award "god_slayer"; every other category awards "devil_slayer".
    DragonSlayerAdvancements.award(player,
        element.category() == SlayerCategory.GOD ? "god_slayer" : "devil_slayer");
    return Result.LEARNED;
  }

  private static boolean hasSkill(LivingEntity entity, ResourceLocation id) {
    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
    // An unregistered id counts as not known.
    return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
  }
}
