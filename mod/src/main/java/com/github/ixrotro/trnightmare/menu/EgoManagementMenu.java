/*
 * Carries a fixed snapshot of a player's egos plus three lists of skill ids, and turns numbered
 * button clicks into ego actions such as study, boost, conversation, evolution, disposal, sparring
 * and toggling awaken skills. The server builds the menu from explicit lists and writes them with
 * writeOpenBuffer, and the client rebuilds it from that buffer, so both sides must use the same
 * field order. A screen packs the action, the ego index and any extra values into one int id with
 * the static encode methods. clickMenuButton sends each id to a handler by its value range, and
 * the handler decodes the id, checks its bounds and, on the server, calls the ego helpers. Entries
 * flagged external are refused by every action.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDirectiveHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDisposalHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDisposalHelper.StartResult;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper.AdvanceResult;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper.Mode;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Adds no slots, so all interaction arrives through clickMenuButton.
 */
public class EgoManagementMenu extends AbstractContainerMenu {
   /**
    * Evolution and disposal consume this one key, so a single cooldown gates both actions.
    */
   private static final String EGO_ACTION_COOLDOWN_KEY = "trnightmare.menu.cooldown.ego_evolution";
   /**
    * The action prefixes are multiples of 268435456 (1 << 28). Each action owns the ids from its
    * prefix up to the next prefix, and SPAR's range runs to Integer.MAX_VALUE.
    */
   private static final int ACTION_STUDY = 268435456;
   private static final int ACTION_CONVERSE = 536870912;
   private static final int ACTION_BOOST = 805306368;
   private static final int ACTION_EVOLVE = 1073741824;
   private static final int ACTION_DISPOSE = 1342177280;
   private static final int ACTION_TOGGLE_AWAKEN_SKILL = 1610612736;
   private static final int ACTION_SPAR = 1879048192;
   /**
    * 134217728 is 1 << 27 and lies below STUDY, so conversation-start ids fill [134217728,
    * 268435456). An ego index shifted by 12 must stay below 32768 to remain in that range.
    */
   private static final int ACTION_CONVERSE_START = 134217728;
   /**
    * Stored in the low 12 value bits of an evolve id. Any other value there selects attunement.
    */
   private static final int EVOLVE_MODE_TRIAL = 1;
   /**
    * Skill indexes are masked to 0..4095 when encoded, so index 4096 would encode as 0.
    */
   private static final int ACTION_VALUE_MASK = 4095;
   /**
    * The ego index starts at bit 12. Under a 28-bit prefix it must stay below 65536, or it reaches
    * the prefix bits and the id falls into another action's range.
    */
   private static final int ACTION_EGO_SHIFT = 12;
   private static final int ACTION_CONVERSE_BLUE_BITS = 10;
   private static final int ACTION_CONVERSE_REWARD_BITS = 5;
   /**
    * Conversation payload layout: blue dots in bits 0-9, gold in 10-14, silver in 15-19, the fail
    * flag in bit 20 and the ego index in bits 21-27. All of it stays below bit 28, so the id never
    * reaches BOOST's range.
    */
   private static final int ACTION_CONVERSE_BLUE_MASK = 1023;
   private static final int ACTION_CONVERSE_REWARD_MASK = 31;
   private static final int ACTION_CONVERSE_GOLD_SHIFT = 10;
   private static final int ACTION_CONVERSE_SILVER_SHIFT = 15;
   private static final int ACTION_CONVERSE_FAIL_SHIFT = 20;
   private static final int ACTION_CONVERSE_EGO_SHIFT = 21;
   /**
    * Immutable snapshot. The menu never updates it, so changes only show once a new menu is
    * opened.
    */
   private final List<EgoManagementMenu.EgoEntry> entries;
   /**
    * The id lists define the valid skill indexes. The resolved skill lists drop ids the registry
    * does not know, so their positions can differ from the id lists, and handlers always index the
    * id lists.
    */
   private final List<ResourceLocation> studySkillIds;
   private final List<ManasSkill> studySkills;
   private final List<ResourceLocation> boostSkillIds;
   private final List<ManasSkill> boostSkills;
   private final List<ResourceLocation> awakenSkillIds;
   private final List<ManasSkill> awakenSkills;

   public EgoManagementMenu(
      int syncId,
      Inventory inventory,
      List<EgoManagementMenu.EgoEntry> entries,
      List<ResourceLocation> studySkillIds,
      List<ResourceLocation> boostSkillIds,
      List<ResourceLocation> awakenSkillIds
   ) {
      // Server-side constructor. List.copyOf makes unmodifiable copies, so later edits to the
      // caller's lists do not reach the menu, and a null element throws.
      super((MenuType<?>)NightmareMenuTypes.EGO_MANAGEMENT_MENU.get(), syncId);
      this.entries = List.copyOf(entries);
      this.studySkillIds = List.copyOf(studySkillIds);
      // Looks each id up in the skill registry and filters out nulls. An unregistered id leaves no
      // entry, so this list can be shorter than studySkillIds.
      this.studySkills = this.studySkillIds
         .stream()
         .map(SkillAPI.getSkillRegistry()::get)
         .filter(Objects::nonNull)
         .toList();
      this.boostSkillIds = List.copyOf(boostSkillIds);
      this.boostSkills = this.boostSkillIds
         .stream()
         .map(SkillAPI.getSkillRegistry()::get)
         .filter(Objects::nonNull)
         .toList();
      this.awakenSkillIds = List.copyOf(awakenSkillIds);
      this.awakenSkills = this.awakenSkillIds
         .stream()
         .map(SkillAPI.getSkillRegistry()::get)
         .filter(Objects::nonNull)
         .toList();
   }

   /**
    * Client-side constructor. It reads the buffer in the exact order writeOpenBuffer wrote it: a
    * count and the entries, then a count and the ids for study, boost and awaken skills.
    */
   public EgoManagementMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
      super((MenuType<?>)NightmareMenuTypes.EGO_MANAGEMENT_MENU.get(), syncId);
      // The count is read as an argument before readEntries runs, so it is consumed before the
      // first entry.
      this.entries = List.copyOf(readEntries(buf, buf.readVarInt()));
      this.studySkillIds = List.copyOf(readSkillIds(buf, buf.readVarInt()));
      this.studySkills = this.studySkillIds
         .stream()
         .map(SkillAPI.getSkillRegistry()::get)
         .filter(Objects::nonNull)
         .toList();
      this.boostSkillIds = List.copyOf(readSkillIds(buf, buf.readVarInt()));
      this.boostSkills = this.boostSkillIds
         .stream()
         .map(SkillAPI.getSkillRegistry()::get)
         .filter(Objects::nonNull)
         .toList();
      this.awakenSkillIds = List.copyOf(readSkillIds(buf, buf.readVarInt()));
      this.awakenSkills = this.awakenSkillIds
         .stream()
         .map(SkillAPI.getSkillRegistry()::get)
         .filter(Objects::nonNull)
         .toList();
   }

   /**
    * Writes each list as a VarInt size followed by its items. Any change here must be matched in
    * the buffer constructor, or every later field is read from the wrong position.
    */
   public static void writeOpenBuffer(
      FriendlyByteBuf buf,
      List<EgoManagementMenu.EgoEntry> entries,
      List<ResourceLocation> studySkillIds,
      List<ResourceLocation> boostSkillIds,
      List<ResourceLocation> awakenSkillIds
   ) {
      buf.writeVarInt(entries.size());

      for (EgoManagementMenu.EgoEntry entry : entries) {
         entry.write(buf);
      }

      buf.writeVarInt(studySkillIds.size());

      for (ResourceLocation studySkillId : studySkillIds) {
         buf.writeResourceLocation(studySkillId);
      }

      buf.writeVarInt(boostSkillIds.size());

      for (ResourceLocation boostSkillId : boostSkillIds) {
         buf.writeResourceLocation(boostSkillId);
      }

      buf.writeVarInt(awakenSkillIds.size());

      for (ResourceLocation awakenSkillId : awakenSkillIds) {
         buf.writeResourceLocation(awakenSkillId);
      }
   }

   /**
    * Reads exactly size entries one after another from the shared buffer. With size 0 it reads
    * nothing and returns an empty list.
    */
   private static List<EgoManagementMenu.EgoEntry> readEntries(FriendlyByteBuf buf, int size) {
      return IntStream.range(0, size)
         .mapToObj(i -> EgoManagementMenu.EgoEntry.read(buf))
         .toList();
   }

   /**
    * Same pattern as readEntries, with one resource location per element.
    */
   private static List<ResourceLocation> readSkillIds(FriendlyByteBuf buf, int size) {
      return IntStream.range(0, size).mapToObj(i -> buf.readResourceLocation()).toList();
   }

   @Override
   public boolean stillValid(Player player) {
      // The only requirement to keep the menu open is that the player is alive. No distance or
      // block check is made.
      return player.isAlive();
   }

   // The action type is packed into the high bits of the button id; check from the highest prefix down.
   @Override
   public boolean clickMenuButton(Player player, int index) {
      // Example: encodeStudyAction(2, 5) is 268435456 + 8192 + 5 = 268443653. That is below
      // CONVERSE's 536870912 but at least STUDY, so it reaches handleStudyAction.
      if (index >= ACTION_SPAR) {
         return this.handleSparAction(player, index);
      } else if (index >= ACTION_TOGGLE_AWAKEN_SKILL) {
         return this.handleToggleAwakenSkillAction(player, index);
      } else if (index >= ACTION_DISPOSE) {
         return this.handleDisposalAction(player, index);
      } else if (index >= ACTION_EVOLVE) {
         return this.handleEvolveAction(player, index);
      } else if (index >= ACTION_BOOST) {
         return this.handleBoostAction(player, index);
      } else if (index >= ACTION_CONVERSE) {
         return this.handleConverseAction(player, index);
      } else if (index >= ACTION_STUDY) {
         return this.handleStudyAction(player, index);
      } else {
         // Below STUDY, only the conversation-start range is valid. Ids under 134217728, including
         // negative ids, are rejected.
         if (index >= ACTION_CONVERSE_START) {
            return this.handleConverseStartAction(player, index);
         }
         return false;
      }
   }

   private boolean handleConverseStartAction(Player player, int encoded) {
      // Subtraction binds tighter than >>>, so the prefix is removed before shifting. For example,
      // 134217728 + 3 * 4096 decodes to ego index 3.
      int egoIndex = encoded - ACTION_CONVERSE_START >>> ACTION_EGO_SHIFT;
      if (egoIndex < 0 || egoIndex >= this.entries.size()) {
         return false;
      }
      // The helpers run only for a ServerPlayer. Off the server, a click that passes the bounds
      // check is reported as handled.
      if (player instanceof ServerPlayer serverPlayer) {
         EgoManagementMenu.EgoEntry entry = this.entries.get(egoIndex);
         if (entry.external()) {
            return false;
         }
         // Returns the helper's result directly. Unlike study and boost, this handler does not
         // reopen the menu.
         return EgoDirectiveHelper.startConversation(serverPlayer, entry.label());
      }
      return true;
   }

   @NotNull
   public ItemStack quickMoveStack(Player player, int index) {
      return ItemStack.EMPTY;
   }

   /**
    * Returns the unmodifiable snapshot. Both List.copyOf and Stream.toList produce lists that
    * reject modification.
    */
   public List<EgoManagementMenu.EgoEntry> getEntries() {
      return this.entries;
   }

   public List<ManasSkill> getStudySkills() {
      return this.studySkills;
   }

   public List<ResourceLocation> getStudySkillIds() {
      return this.studySkillIds;
   }

   public List<ManasSkill> getBoostSkills() {
      return this.boostSkills;
   }

   public List<ResourceLocation> getBoostSkillIds() {
      return this.boostSkillIds;
   }

   public List<ManasSkill> getAwakenSkills() {
      return this.awakenSkills;
   }

   public List<ResourceLocation> getAwakenSkillIds() {
      return this.awakenSkillIds;
   }

   /**
    * Example: egoIndex 1 with skillIndex 7 gives 268435456 | 4096 | 7 = 268439559.
    */
   public static int encodeStudyAction(int egoIndex, int skillIndex) {
      return ACTION_STUDY | egoIndex << ACTION_EGO_SHIFT | skillIndex & ACTION_VALUE_MASK;
   }

   public static int encodeBoostAction(int egoIndex, int skillIndex) {
      return ACTION_BOOST | egoIndex << ACTION_EGO_SHIFT | skillIndex & ACTION_VALUE_MASK;
   }

   public static int encodeEvolveAction(int egoIndex) {
      return encodeEvolveAction(egoIndex, false);
   }

   /**
    * The trial flag occupies the low value bits. A non-trial id leaves them at 0, which
    * handleEvolveAction reads as attunement.
    */
   public static int encodeEvolveAction(int egoIndex, boolean trial) {
      return ACTION_EVOLVE | egoIndex << ACTION_EGO_SHIFT | (trial ? EVOLVE_MODE_TRIAL : 0);
   }

   /**
    * No value bits are used here. Only the ego index follows the prefix.
    */
   public static int encodeConverseStartAction(int egoIndex) {
      return ACTION_CONVERSE_START | egoIndex << ACTION_EGO_SHIFT;
   }

   public static int encodeDisposeAction(int egoIndex) {
      return ACTION_DISPOSE | egoIndex << ACTION_EGO_SHIFT;
   }

   public static int encodeToggleAwakenSkillAction(int egoIndex, int skillIndex) {
      return ACTION_TOGGLE_AWAKEN_SKILL | egoIndex << ACTION_EGO_SHIFT | skillIndex & ACTION_VALUE_MASK;
   }

   public static int encodeSparAction(int egoIndex) {
      return ACTION_SPAR | egoIndex << ACTION_EGO_SHIFT;
   }

   /**
    * Example: ego 1 with 3 blue, 2 gold, 1 silver and not failed gives 2097152 + 3 + 2048 + 32768
    * = 2131971, and adding the prefix 536870912 gives 539002883.
    */
   public static int encodeConverseAction(int egoIndex, int blueDots, int goldDots, int silverDots, boolean failed) {
      // The ego index is masked to 0..127, so index 128 would encode as ego 0. Dots above their
      // masks wrap the same way, for example 32 gold becomes 0.
      int payload = (egoIndex & 127) << ACTION_CONVERSE_EGO_SHIFT
         | blueDots & ACTION_CONVERSE_BLUE_MASK
         | (goldDots & ACTION_CONVERSE_REWARD_MASK) << ACTION_CONVERSE_GOLD_SHIFT
         | (silverDots & ACTION_CONVERSE_REWARD_MASK) << ACTION_CONVERSE_SILVER_SHIFT;
      // The fail flag is the single bit 20, between the silver field and the ego field.
      if (failed) {
         payload |= 1 << ACTION_CONVERSE_FAIL_SHIFT;
      }

      return ACTION_CONVERSE | payload;
   }

   /**
    * Defaults to attunement mode. This overload is package-private for callers in this package.
    */
   static Optional<AdvanceResult> attemptEvolution(ServerPlayer player, EgoManagementMenu.EgoEntry entry) {
      return attemptEvolution(player, entry, Mode.ATTUNEMENT);
   }

   /**
    * The result is empty in two cases: an external entry, which shows a message, or an entry that
    * resolveEntry cannot match to an instance, which shows none.
    */
   static Optional<AdvanceResult> attemptEvolution(ServerPlayer player, EgoManagementMenu.EgoEntry entry, Mode mode) {
      if (entry.external()) {
         player.displayClientMessage(Component.literal("Player Manas entries cannot evolve here."), true);
         return Optional.empty();
      }
      return resolveEntry(player, entry).map(instance -> {
         AdvanceResult result = EgoEvolutionHelper.attempt(instance, player, mode);
         // A switch expression over the enum must cover every AdvanceResult constant, so adding a
         // constant requires a translation key here.
         String key =
             switch (result) {
                case ADVANCED -> "trnightmare.ego.evolution.success";
                case FAILED -> "trnightmare.ego.evolution.fail";
                case COOLDOWN -> "trnightmare.ego.evolution.cooldown";
                case NOT_READY -> "trnightmare.ego.evolution.not_ready";
                case TRIAL_STARTED -> "trnightmare.ego.evolution.trial.started";
                case TRIAL_NOT_IN_INNER_WORLD -> "trnightmare.ego.evolution.trial.not_in_inner_world";
                case TRIAL_ACTIVE -> "trnightmare.ego.evolution.trial.active";
             };

         // Only the cooldown message gets the remaining seconds as a second argument. The other
         // messages get just the display name.
         player.displayClientMessage(
            result == AdvanceResult.COOLDOWN
               ? Component.translatable(key, entry.displayName(), EgoEvolutionHelper.getRemainingCooldownSeconds(instance, player))
               : Component.translatable(key, entry.displayName()),
            true
         );
         return result;
      });
   }

   /**
    * Same gatekeeping as attemptEvolution: external entries are refused with a message, and an
    * unresolved entry yields empty without one.
    */
   static Optional<StartResult> startDisposal(ServerPlayer player, EgoManagementMenu.EgoEntry entry) {
      if (entry.external()) {
         player.displayClientMessage(Component.literal("Player Manas entries cannot be disposed here."), true);
         return Optional.empty();
      }
      return resolveEntry(player, entry).map(instance -> {
         StartResult result = EgoDisposalHelper.startDisposalTrial(player, instance);
         // Each start result shows its own message. The not-in-inner-world message is the only one
         // without the ego's name.
         switch (result) {
            case STARTED:
               player.displayClientMessage(Component.translatable("trnightmare.ego.disposal.started", entry.displayName()), true);
               break;
            case NOT_IN_INNER_WORLD:
               player.displayClientMessage(Component.translatable("trnightmare.ego.disposal.not_in_inner_world"), true);
               break;
            case ALREADY_ACTIVE:
               player.displayClientMessage(Component.translatable("trnightmare.ego.disposal.already_active", entry.displayName()), true);
               break;
            case MISSING_SKILL:
               player.displayClientMessage(Component.translatable("trnightmare.ego.disposal.missing_skill", entry.displayName()), true);
         }

         return result;
      });
   }

   private boolean handleStudyAction(Player player, int encoded) {
      // Decodes ego and skill indexes the same way they were packed. The prefix has no low bits,
      // so masking after subtracting gives the same skill index.
      int egoIndex = encoded - ACTION_STUDY >>> ACTION_EGO_SHIFT;
      int skillIndex = encoded - ACTION_STUDY & ACTION_VALUE_MASK;
      // The skill index is checked against the id list, not the resolved skill list, which may be
      // shorter.
      if (egoIndex < 0 || egoIndex >= this.entries.size() || skillIndex < 0 || skillIndex >= this.studySkillIds.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         EgoManagementMenu.EgoEntry entry = this.entries.get(egoIndex);
         if (entry.external()) {
            serverPlayer.displayClientMessage(Component.literal("Player Manas entries do not accept ego directives."), true);
            return false;
         }
         // The menu is reopened whatever the result, because this menu's entry list never changes
         // after it is built.
         boolean result = EgoDirectiveHelper.beginStudy(serverPlayer, entry.label(), this.studySkillIds.get(skillIndex));
         EgoDirectiveHelper.openManagementMenu(serverPlayer);
         return result;
      }
      return true;
   }

   private boolean handleBoostAction(Player player, int encoded) {
      // Same decode and bounds rule as study, but checked against boostSkillIds.
      int egoIndex = encoded - ACTION_BOOST >>> ACTION_EGO_SHIFT;
      int skillIndex = encoded - ACTION_BOOST & ACTION_VALUE_MASK;
      if (egoIndex < 0 || egoIndex >= this.entries.size() || skillIndex < 0 || skillIndex >= this.boostSkillIds.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         EgoManagementMenu.EgoEntry entry = this.entries.get(egoIndex);
         if (entry.external()) {
            serverPlayer.displayClientMessage(Component.literal("Player Manas entries do not accept ego directives."), true);
            return false;
         }
         // Reopens the menu after the directive, as study does.
         boolean result = EgoDirectiveHelper.beginBoost(serverPlayer, entry.label(), this.boostSkillIds.get(skillIndex));
         EgoDirectiveHelper.openManagementMenu(serverPlayer);
         return result;
      }
      return true;
   }

   private boolean handleEvolveAction(Player player, int encoded) {
      int encodedValue = encoded - ACTION_EVOLVE;
      int egoIndex = encodedValue >>> ACTION_EGO_SHIFT;
      // Trial is chosen only when the low 12 bits equal exactly 1. Any other value falls back to
      // attunement.
      boolean trial = (encodedValue & ACTION_VALUE_MASK) == EVOLVE_MODE_TRIAL;
      if (egoIndex < 0 || egoIndex >= this.entries.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         // The cooldown check comes before the ego lookup. When MenuCooldownHelper.tryConsume
         // returns false, the click ends with no evolution attempt and no message from this class.
         if (!MenuCooldownHelper.tryConsume(serverPlayer, EGO_ACTION_COOLDOWN_KEY)) {
            return false;
         }
         Optional<AdvanceResult> result = attemptEvolution(serverPlayer, this.entries.get(egoIndex), trial ? Mode.TRIAL : Mode.ATTUNEMENT);
         // ADVANCED or FAILED reopens the menu to show the new state, and TRIAL_STARTED closes it.
         // Cooldown and not-ready results leave it open.
         if (result.filter(value -> value == AdvanceResult.ADVANCED || value == AdvanceResult.FAILED).isPresent()) {
            EgoDirectiveHelper.openManagementMenu(serverPlayer);
         } else if (result.filter(value -> value == AdvanceResult.TRIAL_STARTED).isPresent()) {
            serverPlayer.closeContainer();
         }
         // Reports the click as handled only when the stage actually advanced. A started trial
         // still returns false.
         return result.filter(value -> value == AdvanceResult.ADVANCED).isPresent();
      }
      return true;
   }

   private boolean handleDisposalAction(Player player, int encoded) {
      // Decodes only the ego index. Dispose ids carry no value bits.
      int egoIndex = encoded - ACTION_DISPOSE >>> ACTION_EGO_SHIFT;
      if (egoIndex < 0 || egoIndex >= this.entries.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         if (!MenuCooldownHelper.tryConsume(serverPlayer, EGO_ACTION_COOLDOWN_KEY)) {
            return false;
         }
         // Returns true only for STARTED. The menu stays open in every case, since there is no
         // reopen or close here.
         return startDisposal(serverPlayer, this.entries.get(egoIndex)).filter(value -> value == StartResult.STARTED).isPresent();
      }
      return true;
   }

   private boolean handleConverseAction(Player player, int encoded) {
      // Example: payload 2131971 gives ego 2131971 >>> 21 = 1, blue 3 from the low 10 bits, gold
      // (2131971 >>> 10) & 31 = 2, silver (2131971 >>> 15) & 31 = 1, and fail bit 0.
      int payload = encoded - ACTION_CONVERSE;
      int egoIndex = payload >>> ACTION_CONVERSE_EGO_SHIFT;
      int blueDots = payload & ACTION_CONVERSE_BLUE_MASK;
      int goldDots = payload >>> ACTION_CONVERSE_GOLD_SHIFT & ACTION_CONVERSE_REWARD_MASK;
      int silverDots = payload >>> ACTION_CONVERSE_SILVER_SHIFT & ACTION_CONVERSE_REWARD_MASK;
      boolean failed = (payload >>> ACTION_CONVERSE_FAIL_SHIFT & 1) != 0;
      // The ego index comes only from bits 21-27, so it is at most 127 before the bounds check.
      if (egoIndex < 0 || egoIndex >= this.entries.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         EgoManagementMenu.EgoEntry entry = this.entries.get(egoIndex);
         if (entry.external()) {
            serverPlayer.displayClientMessage(Component.literal("Player Manas entries do not accept ego directives."), true);
            return false;
         }
         // The decoded dot counts and fail flag are passed through unchanged. Any range rule on
         // them is left to EgoDirectiveHelper.applyConversation.
         boolean result = EgoDirectiveHelper.applyConversation(serverPlayer, entry.label(), blueDots, goldDots, silverDots, failed);
         EgoDirectiveHelper.openManagementMenu(serverPlayer);
         return result;
      }
      return true;
   }

   private boolean handleToggleAwakenSkillAction(Player player, int encoded) {
      // Same packing as study and boost, with skill indexes bounded by awakenSkillIds.
      int egoIndex = encoded - ACTION_TOGGLE_AWAKEN_SKILL >>> ACTION_EGO_SHIFT;
      int skillIndex = encoded - ACTION_TOGGLE_AWAKEN_SKILL & ACTION_VALUE_MASK;
      if (egoIndex < 0 || egoIndex >= this.entries.size() || skillIndex < 0 || skillIndex >= this.awakenSkillIds.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         EgoManagementMenu.EgoEntry entry = this.entries.get(egoIndex);
         if (entry.external()) {
            serverPlayer.displayClientMessage(Component.literal("Player Manas entries do not accept awaken restrictions."), true);
            return false;
         } else {
            // Toggles the skill for the entry's label, then reopens the menu so the changed
            // disabled-skill list appears.
            boolean result = EgoDirectiveHelper.toggleAwakenDisabledSkill(serverPlayer, entry.label(), this.awakenSkillIds.get(skillIndex));
            EgoDirectiveHelper.openManagementMenu(serverPlayer);
            return result;
         }
      }
      return true;
   }

   private boolean handleSparAction(Player player, int encoded) {
      // Decodes only the ego index. Spar ids carry no value bits.
      int egoIndex = encoded - ACTION_SPAR >>> ACTION_EGO_SHIFT;
      if (egoIndex < 0 || egoIndex >= this.entries.size()) {
         return false;
      }
      if (player instanceof ServerPlayer serverPlayer) {
         EgoManagementMenu.EgoEntry entry = this.entries.get(egoIndex);
         if (entry.external()) {
            serverPlayer.displayClientMessage(Component.literal("Player Manas entries cannot spar here."), true);
            return false;
         } else {
            // Unlike disposal, the spar trial is started from the label, without resolving an
            // EgoInstance here. An empty result shows no message and returns false.
            Optional<StartResult> result = EgoDisposalHelper.startSparTrial(serverPlayer, entry.label());
            result.ifPresent(value -> {
                // Reuses the disposal message keys for every outcome except STARTED, which has its
                // own spar key.
                MutableComponent component = switch (value) {
                   case STARTED -> Component.translatable("trnightmare.ego.spar.started", entry.displayName());
                   case NOT_IN_INNER_WORLD -> Component.translatable("trnightmare.ego.disposal.not_in_inner_world");
                   case ALREADY_ACTIVE -> Component.translatable("trnightmare.ego.disposal.already_active", entry.displayName());
                   case MISSING_SKILL -> Component.translatable("trnightmare.ego.disposal.missing_skill", entry.displayName());
                };

                serverPlayer.displayClientMessage(component, true);
             });
            // A started spar closes the menu and counts as handled. Every other outcome leaves the
            // menu open.
            if (result.filter(value -> value == StartResult.STARTED).isPresent()) {
               serverPlayer.closeContainer();
               return true;
            } else {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Finds the live EgoInstance behind a snapshot entry. External entries never resolve.
    */
   private static Optional<EgoInstance> resolveEntry(ServerPlayer player, EgoManagementMenu.EgoEntry entry) {
      if (entry.external()) {
         return Optional.empty();
      }
      EgoData storage = EgoAPI.getFrom(player);
      // A non-blank label is tried first, as the direct key into the player's ego storage.
      if (!entry.label().isBlank()) {
         Optional<EgoInstance> byLabel = storage.getEgo(entry.label());
         if (byLabel.isPresent()) {
            return byLabel;
         }
      }

      // Fallback: the first ego that has a skill instance for this player and whose display name
      // and skill id both equal the entry's values.
      return storage.getEgos()
         .stream()
         .filter(ego -> ego.getSkillInstance(player) != null)
         .filter(ego -> {
            // Uses "" when the skill or its registry name is missing, the same default
            // EgoEntry.from writes, so such egos can still match their entries.
            String skillId = ego.getSkill() != null && ego.getSkill().getRegistryName() != null
               ? ego.getSkill().getRegistryName().toString()
               : "";
            return ego.getDisplayName().getString().equals(entry.displayName()) && skillId.equals(entry.skillId());
         })
         .findFirst();
   }

   /**
    * One ego's state as shown on the client. The component order defines the network layout that
    * read and write must follow.
    */
   public record EgoEntry(
      String label,
      String displayName,
      String personalityType,
      String skillId,
      String taskType,
      String taskSkillId,
      String taskSkillName,
      List<String> awakenDisabledSkillIds,
      int stage,
      boolean manasReady,
      int availableStage,
      int socialPoints,
      int maxSocialPoints,
      int admiration,
      int maxAdmiration,
      int animosity,
      int maxAnimosity,
      boolean external,
      boolean externalOffline,
      int conversesLeft,
      int attunementChance,
      int sparRewardsLeft
   ) {
      /**
       * Captures the instance's current values. Confirmed and available stage come from
       * EgoEvolutionHelper, and attunementChance is stored as a rounded percent: 0.375 becomes
       * Math.round(37.5) = 38.
       */
      public static EgoManagementMenu.EgoEntry from(EgoInstance instance, ServerPlayer player) {
         // manasReady is false when the instance has no tag, as well as when the tag's flag is
         // false.
         boolean manasReady = instance.getTag() != null && instance.getTag().getBoolean("manasReady");
         int confirmedStage = EgoEvolutionHelper.getConfirmedStage(instance);
         int availableStage = EgoEvolutionHelper.getAvailableStage(instance);
         ManasSkill skill = instance.getSkill();
         // A null label becomes "", so resolveEntry skips the label lookup and uses the
         // name-and-skill fallback.
         return new EgoManagementMenu.EgoEntry(
            instance.getLabel() == null ? "" : instance.getLabel(),
            instance.getDisplayName().getString(),
            instance.getEgo().getDisplayName().getString(),
            skill != null && skill.getRegistryName() != null ? skill.getRegistryName().toString() : "",
            EgoDirectiveHelper.getTaskType(instance),
            EgoDirectiveHelper.getTaskSkillId(instance),
            EgoDirectiveHelper.getTaskSkillName(instance),
            EgoDirectiveHelper.getAwakenDisabledSkills(instance).stream().map(ResourceLocation::toString).sorted().toList(),
            confirmedStage,
            manasReady,
            availableStage,
            instance.getSocialPoints(),
            instance.maxSocialPoints(),
            instance.getAdmiration(),
            instance.getEgo().DefaultConfig().maxAdmiration(),
            instance.getAnimosity(),
            instance.getEgo().DefaultConfig().maxAnimosity(),
            false,
            false,
            EgoDirectiveHelper.conversesLeft(instance, player),
            (int)Math.round(EgoEvolutionHelper.attunementChance(instance) * 100.0),
            EgoDisposalHelper.sparRewardsLeft(instance, player)
         );
      }

      /**
       * Builds an external entry for another player's Manas. Null name and skill id become "", and
       * a null personality becomes "Player Manas".
       */
      public static EgoManagementMenu.EgoEntry forPlayerManas(
         UUID manasUuid, String displayName, String personalityType, String skillId, boolean offline
      ) {
         // The label is "player_manas:" plus the UUID. Stage and available stage are 5, manasReady
         // is true and external is true, so every action refuses the entry and readyToProgress is
         // false.
         return new EgoManagementMenu.EgoEntry(
            "player_manas:" + manasUuid,
            displayName == null ? "" : displayName,
            personalityType == null ? "Player Manas" : personalityType,
            skillId == null ? "" : skillId,
            "",
            "",
            "",
            List.of(),
            5,
            true,
            5,
            0,
            0,
            0,
            0,
            0,
            0,
            true,
            offline,
            0,
            0,
            0
         );
      }

      /**
       * Reads fields in the exact order write writes them. The seven counters are fixed 4-byte
       * ints, while the last three values are VarInts.
       */
      public static EgoManagementMenu.EgoEntry read(FriendlyByteBuf buf) {
         return new EgoManagementMenu.EgoEntry(
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            readStringList(buf),
            buf.readInt(),
            buf.readBoolean(),
            buf.readInt(),
            buf.readInt(),
            buf.readInt(),
            buf.readInt(),
            buf.readInt(),
            buf.readInt(),
            buf.readInt(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt()
         );
      }

      /**
       * Must stay in step with read. Adding, removing or reordering a field here shifts every
       * later field on the client.
       */
      public void write(FriendlyByteBuf buf) {
         buf.writeUtf(this.label);
         buf.writeUtf(this.displayName);
         buf.writeUtf(this.personalityType);
         buf.writeUtf(this.skillId);
         buf.writeUtf(this.taskType);
         buf.writeUtf(this.taskSkillId);
         buf.writeUtf(this.taskSkillName);
         // Written as a VarInt count followed by the strings, matching readStringList.
         writeStringList(buf, this.awakenDisabledSkillIds);
         buf.writeInt(this.stage);
         buf.writeBoolean(this.manasReady);
         buf.writeInt(this.availableStage);
         buf.writeInt(this.socialPoints);
         buf.writeInt(this.maxSocialPoints);
         buf.writeInt(this.admiration);
         buf.writeInt(this.maxAdmiration);
         buf.writeInt(this.animosity);
         buf.writeInt(this.maxAnimosity);
         buf.writeBoolean(this.external);
         buf.writeBoolean(this.externalOffline);
         buf.writeVarInt(this.conversesLeft);
         buf.writeVarInt(this.attunementChance);
         buf.writeVarInt(this.sparRewardsLeft);
      }

      public boolean readyToProgress() {
         // External entries never progress. Otherwise progress needs availableStage above the
         // confirmed stage, for example 2 above 1.
         return !this.external && this.availableStage > this.stage;
      }

      public String stageLabel() {
         if (this.external) {
            return this.externalOffline ? "Offline Manas" : "Player Manas";
         }

         // Below stage 5 and not manasReady, the stage is clamped to 1..4, so stage 0 shows "Stage
         // 1". Stage 5 or more, or any manasReady entry, shows "Manas".
         return this.stage < 5 && !this.manasReady ? "Stage " + Math.max(1, Math.min(this.stage, 4)) : "Manas";
      }

      public String readinessLabel() {
         if (this.external) {
            return this.externalOffline ? "Offline linked Manas" : "Linked player Manas";
         }

         if (this.readyToProgress()) {
            // An availableStage of 5 or more reads "Ready for Manas". Lower values name the stage,
            // for example "Ready for Stage 3".
            return "Ready for " + (this.availableStage >= 5 ? "Manas" : "Stage " + this.availableStage);
         }

         return "Not ready";
      }

      public boolean hasTaskAssignment() {
         if (this.external) {
            return false;
         }
         // Both task type and task skill id must be non-null and non-blank.
         return this.taskType != null && !this.taskType.isBlank() && this.taskSkillId != null && !this.taskSkillId.isBlank();
      }

      public boolean isStudyTask() {
         // The comparison puts the literal first, so a null taskType gives false without throwing.
         return "study".equals(this.taskType);
      }

      public boolean isBoostTask() {
         return "boost".equals(this.taskType);
      }

      public boolean isAwakenSkillDisabled(String skillId) {
         // Returns false for a null argument or a null list instead of throwing.
         return skillId != null && this.awakenDisabledSkillIds != null && this.awakenDisabledSkillIds.contains(skillId);
      }

      public String taskStatusLabel() {
         if (this.external) {
            return this.externalOffline ? "Directive: Offline player Manas" : "Directive: Linked player Manas";
         }
         if (!this.hasTaskAssignment()) {
            return "Directive: Awaiting order";
         }
         if (this.isStudyTask()) {
            return "Studying: " + this.taskSkillName;
         }
         // A task type other than "study" or "boost" is shown as awaiting an order, even when
         // hasTaskAssignment is true.
         return this.isBoostTask() ? "Boosting: " + this.taskSkillName : "Directive: Awaiting order";
      }

      /**
       * Reads a VarInt count, then that many UTF strings in order.
       */
      private static List<String> readStringList(FriendlyByteBuf buf) {
         int size = buf.readVarInt();
         return IntStream.range(0, size).mapToObj(i -> buf.readUtf()).toList();
      }

      /**
       * Mirrors readStringList. The values list must not be null, since its size is written first.
       */
      private static void writeStringList(FriendlyByteBuf buf, List<String> values) {
         buf.writeVarInt(values.size());

         for (String value : values) {
            buf.writeUtf(value);
         }
      }
   }
}
