/*
 * Runs a toggleable banner skill with two key modes: opening the banner menu, or attempting a
 * sacrifice through HeroBannerMemoryHelper. On a server player's ticks, the memory attribute
 * bonuses are re-synced or stripped once every 20 ticks, depending on whether the skill is
 * slotted. Forgetting the skill also strips them. While the skill is toggled on, a subordinate's
 * death becomes a heroic memory stored in the banner. The skill doubles as spatial storage, kept
 * as a list in the instance tag under "SpatialStorage".
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.feature.herobanner.HeroBannerMemoryHelper;
import com.github.ixrotro.trnightmare.feature.herobanner.HeroBannerMenus;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class HeroBannerBlessingSkill extends LagunaSkill implements ISpatialStorage {
  public static final int MODE_BANNER_MENU = 0;
  public static final int MODE_BANNER_SACRIFICE = 1;
  public static final int ACTIVE_SLOTS = 9;
  public static final int SPATIAL_PAGES = 5;
  /**
   * 27 slots per page times 5 pages gives 135 storage slots in total.
   */
  public static final int SPATIAL_SLOTS = 27 * SPATIAL_PAGES;
  public static final int SPATIAL_STACK = 1;
  private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
      "textures/skill/laguna.png");

  public HeroBannerBlessingSkill() {
    super(SkillType.EXTRA);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return SKILL_ICON;
  }

  @Override
  public int getModes(ManasSkillInstance instance) {
    // Only modes 0 and 1 exist, matching MODE_BANNER_MENU and MODE_BANNER_SACRIFICE.
    return 2;
  }

  @Override
  public String getModeId(ManasSkillInstance instance, int mode) {
    return switch (mode) {
      case MODE_BANNER_MENU -> "trnightmare.skill.mode.hero_banner_blessing.0";
      case MODE_BANNER_SACRIFICE -> "trnightmare.skill.mode.hero_banner_blessing.1";
      default -> super.getModeId(instance, mode);
    };
  }

  @Override
  public Component getModeName(ManasSkillInstance instance, int mode) {
    // Unlike getModeId, this builds the key from the raw number for any mode, so an unknown mode
    // yields a key ending in that number.
    return Component.translatable("trnightmare.skill.mode.hero_banner_blessing." + mode);
  }

  @Override
  public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
    // With two modes, both directions simply swap them. An out-of-range mode goes to SACRIFICE
    // when cycling forward and to MENU when cycling back.
    return reverse ? mode == MODE_BANNER_MENU ? MODE_BANNER_SACRIFICE : MODE_BANNER_MENU
        : mode == MODE_BANNER_SACRIFICE ? MODE_BANNER_MENU : MODE_BANNER_SACRIFICE;
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    return entity instanceof ServerPlayer;
  }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    if (!(entity instanceof ServerPlayer player)) return;
    // Both branches run only when tickCount is a multiple of 20, so at 20 ticks per second the
    // bonuses are updated about once a second rather than every tick.
    if (isInSlot(player, instance) && player.tickCount % 20 == 0) {
      // Keep the memory attribute modifiers in sync while slotted.
      HeroBannerMemoryHelper.syncActiveMemoryBonuses(player, instance);
    } else if (!isInSlot(player, instance) && player.tickCount % 20 == 0) {
      // Strip memory-driven attribute modifiers while the skill is not slotted.
      HeroBannerMemoryHelper.clearActiveMemoryBonuses(player, instance);
    }
  }

  @Override
  public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof ServerPlayer player) {
      // Bonuses are cleared right away instead of waiting for the next 20-tick check in onTick.
      HeroBannerMemoryHelper.clearActiveMemoryBonuses(player, instance);
    }
    super.onForgetSkill(instance, entity);
  }

  @Override
  public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof ServerPlayer player) {
      player.displayClientMessage(
          Component.translatable("trnightmare.hero_banner.toggle_on").withStyle(ChatFormatting.GOLD), true);
    }
  }

  @Override
  public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof ServerPlayer player) {
      player.displayClientMessage(
          Component.translatable("trnightmare.hero_banner.toggle_off").withStyle(ChatFormatting.GRAY), true);
    }
  }

  /**
   * Stores a heroic memory in the banner when a subordinate dies while the skill is toggled on,
   * unless the owner caused the death or the death is not an actual one.
   */
  public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate,
      DamageSource source) {
    // Each guard returns silently. The skill must be toggled on and the owner a server player. The
    // killer must not be the owner. A Tensura source flagged as not an actual death is ignored.
    // The victim must still count as the owner's subordinate.
    if (!instance.isToggled() || !(owner instanceof ServerPlayer player))
      return;
    if (source.getEntity() == owner)
      return;
    if (source instanceof TensuraDamageSource tensura && tensura.tensura$isNotActualDeath())
      return;
    if (!SubordinateHelper.isSubordinate(owner, subordinate))
      return;

    ItemStack memory = HeroBannerMemoryHelper.createMemory(subordinate, player);
    // Nothing is stored or announced unless the helper returned a non-empty stack recognised as a
    // heroic memory.
    if (!memory.isEmpty() && HeroicMemoryItem.isMemory(memory)) {
      HeroBannerMemoryHelper.storeMemoryInBanner(player, instance, memory);
      // Passing false sends this to chat rather than the action bar, unlike the toggle and failure
      // messages.
      player.displayClientMessage(Component.translatable("trnightmare.hero_banner.memory_stored",
          subordinate.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }
  }

  @Override
  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    if (!(entity instanceof ServerPlayer player))
      return;
    if (mode == MODE_BANNER_MENU) {
      HeroBannerMenus.openBanner(player, instance);
      return;
    }
    if (mode != MODE_BANNER_SACRIFICE)
      return;

    HeroBannerMemoryHelper.SacrificeResult result =
        HeroBannerMemoryHelper.performSacrifice(player, instance);
    // Failure reasons are checked in order: missing core skill first, then fewer than 18
    // qualifying memories, and only if both pass is the EP shortfall reported. For example, a
    // result with the core skill and 20 qualified memories falls through to the total EP message.
    if (!result.success()) {
      if (!result.touchedCoreSkill()) {
        player.displayClientMessage(Component.translatable("trnightmare.hero_banner.sacrifice_missing_core")
            .withStyle(ChatFormatting.RED), true);
      } else if (result.qualifiedCount() < 18) {
        // The thresholds 18 and 150000 go into the message as arguments, followed by the player's
        // actual qualified count.
        player.displayClientMessage(Component.translatable(
            "trnightmare.hero_banner.sacrifice_need_memories",
            18,
            150000,
            result.qualifiedCount()).withStyle(ChatFormatting.RED), true);
      } else {
        // totalTopEp is truncated to an int only for display in the message.
        player.displayClientMessage(Component.translatable(
            "trnightmare.hero_banner.sacrifice_need_total_ep",
            2700000,
            (int) result.totalTopEp()).withStyle(ChatFormatting.RED), true);
      }
      return;
    }

    player.displayClientMessage(Component.translatable("trnightmare.hero_banner.sacrifice_success")
        .withStyle(ChatFormatting.GOLD), false);
    // A completed sacrifice rewards a mastery point.
    instance.addMasteryPoint(player);
  }

  // --- ISpatialStorage ---

  @Override
  public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
    // A new container is built and filled from the tag on every call, so edits to it persist only
    // once saveContainer writes them back.
    SpatialStorageContainer cachedStorage = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
    // 10 is the NBT compound tag type, so only compound entries are read. A missing key yields an
    // empty list and thus an empty container.
    cachedStorage.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
    return cachedStorage;
  }

  @Override
  public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
    instance.getOrCreateTag().put("SpatialStorage", container.createTag(entity.registryAccess()));
    // Marks the instance as changed after its tag was replaced.
    instance.markDirty();
  }

  // --- Static helpers ---

  public static boolean hasHeroBannerBlessing(LivingEntity entity) {
    // Checks only that the entity has learned the skill, regardless of slot or toggle state.
    return SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill) ExtraSkills.HERO_BANNER_BLESSING.get()).isPresent();
  }
}
