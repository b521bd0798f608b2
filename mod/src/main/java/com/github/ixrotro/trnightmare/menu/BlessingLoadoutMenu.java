/*
 * Server-driven menu for managing a skill's blessing loadout: the opener serializes the owning
 * skill, a slot count, a creation cooldown and three id lists with writeData, and the client
 * rebuilds the same state through the buffer constructor. Every field is an immutable snapshot
 * taken at construction, so the screen reads it through getters and sends back a packed button id.
 * clickMenuButton decodes that id into a create, equip or unequip action on one entry. It applies
 * the action on the server to the player's live instance of the skill, then has the skill open a
 * new menu built from the changed state.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstraeaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ZehireteSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.util.BlessingLoadoutHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class BlessingLoadoutMenu extends AbstractContainerMenu {
    /**
     * Button ids pack the action type in the top four bits and the entry index in the low 28. The
     * type mask literal is a negative int, but a bitwise and still isolates the top nibble:
     * 0x20000005 & ACTION_TYPE_MASK gives ACTION_EQUIP, and & ACTION_INDEX_MASK gives 5.
     */
    private static final int ACTION_TYPE_MASK  = 0xF0000000;
    private static final int ACTION_INDEX_MASK = 0x0FFFFFFF;
    private static final int ACTION_CREATE     = 0x10000000;
    private static final int ACTION_EQUIP      = 0x20000000;
    private static final int ACTION_UNEQUIP    = 0x30000000;

    /** Skill whose instance holds the loadout state. */
    private final ManasSkill ability;
    private final int mode;
    /**
     * Clamped to at least zero. hasFreeSlot compares the equipped count against it, while a
     * server-side equip uses the slot count read from the live holder instead.
     */
    private final int slotCount;
    private final int creationCooldownTicks;
    /** Display entries resolved from the registry; unknown ids are skipped. */
    private final List<Entry> entries;
    /**
     * Deduplicated, order-preserving immutable copies of the received lists; isUnlocked and
     * isEquipped do plain contains checks on them.
     */
    private final List<ResourceLocation> unlockedSkillIds;
    private final List<ResourceLocation> equippedSkillIds;

    /**
     * Java evaluates arguments left to right, so the reads happen in the order writeData wrote
     * them: skill id, mode, slot count, cooldown, then the display, unlocked and equipped id
     * lists. Reordering either side shifts every later field.
     */
    public BlessingLoadoutMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(
                containerId,
                SkillAPI.getSkillRegistry().get(buffer.readResourceLocation()),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readList(FriendlyByteBuf::readResourceLocation),
                buffer.readList(FriendlyByteBuf::readResourceLocation),
                buffer.readList(FriendlyByteBuf::readResourceLocation)
        );
    }

    /** Empty menu without an ability or entries. */
    public BlessingLoadoutMenu(int containerId, Inventory inventory, Player player) {
        // With no entries, every button id fails the index range check in clickMenuButton and is
        // passed to the superclass.
        super(NightmareMenuTypes.BLESSING_LOADOUT.get(), containerId);
        this.ability = null;
        this.mode = 0;
        this.slotCount = 0;
        this.creationCooldownTicks = 0;
        this.entries = List.of();
        this.unlockedSkillIds = List.of();
        this.equippedSkillIds = List.of();
    }

    public BlessingLoadoutMenu(
            int containerId,
            ManasSkill ability,
            int mode,
            int slotCount,
            int creationCooldownTicks,
            Collection<ResourceLocation> displaySkillIds,
            Collection<ResourceLocation> unlockedSkillIds,
            Collection<ResourceLocation> equippedSkillIds
    ) {
        super(NightmareMenuTypes.BLESSING_LOADOUT.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        this.slotCount = Math.max(0, slotCount);
        this.creationCooldownTicks = Math.max(0, creationCooldownTicks);
        // Display ids whose skill the registry does not return produce no Entry. Button indices
        // therefore refer to positions in the resolved entry list, not in displaySkillIds.
        this.entries = resolveEntries(displaySkillIds);
        this.unlockedSkillIds = List.copyOf(uniqueIds(unlockedSkillIds));
        this.equippedSkillIds = List.copyOf(uniqueIds(equippedSkillIds));
    }

    /** Writes the open data read by the buffer constructor; negative counts are clamped to zero. */
    public static void writeData(
            FriendlyByteBuf buffer,
            ManasSkill ability,
            int mode,
            int slotCount,
            int creationCooldownTicks,
            Collection<ResourceLocation> displaySkillIds,
            Collection<ResourceLocation> unlockedSkillIds,
            Collection<ResourceLocation> equippedSkillIds
    ) {
        // Throws before anything is written if the ability has no registry name.
        buffer.writeResourceLocation(Objects.requireNonNull(ability.getRegistryName()));
        buffer.writeInt(mode);
        buffer.writeInt(Math.max(0, slotCount));
        buffer.writeInt(Math.max(0, creationCooldownTicks));
        // Ids are deduplicated here as well as on read, so each id is written once, and the
        // constructor applies the same clamps and dedup to what it reads.
        buffer.writeCollection(
                uniqueIds(displaySkillIds),
                (buf, skillId) -> buf.writeResourceLocation(skillId)
        );
        buffer.writeCollection(
                uniqueIds(unlockedSkillIds),
                (buf, skillId) -> buf.writeResourceLocation(skillId)
        );
        buffer.writeCollection(
                uniqueIds(equippedSkillIds),
                (buf, skillId) -> buf.writeResourceLocation(skillId)
        );
    }

    /**
     * Merges unlocked and available skills into a deduplicated display list,
     * sorted by id string.
     */
    public static List<ResourceLocation> buildDisplayIds(
            Collection<ResourceLocation> unlocked,
            Collection<ResourceLocation> available
    ) {
        // The LinkedHashSet drops ids present in both lists, and the sort on the string form makes
        // input order irrelevant. For example, unlocked [x:b, x:a] and available [x:a, x:c] give
        // [x:a, x:b, x:c].
        LinkedHashSet<ResourceLocation> merged = new LinkedHashSet<>(uniqueIds(unlocked));
        merged.addAll(uniqueIds(available));
        return merged.stream()
                .sorted(java.util.Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    /** Button id encoding helpers: action type in the top four bits, entry index below. */
    public static int encodeCreateAction(int index)    { return ACTION_CREATE    | (index & ACTION_INDEX_MASK); }
    /**
     * The index is masked to 28 bits so it cannot spill into the type nibble; encodeEquipAction(5)
     * is 0x20000005.
     */
    public static int encodeEquipAction(int index)     { return ACTION_EQUIP     | (index & ACTION_INDEX_MASK); }
    public static int encodeUnequipAction(int index)   { return ACTION_UNEQUIP   | (index & ACTION_INDEX_MASK); }

    public ManasSkill getAbility() { return ability; }
    public String getAbilityDisplayName() {
        // A menu built without an ability falls back to the generic translated loadout title.
        if (ability == null) {
            return Component.translatable("trnightmare.skill.blessing_loadout.title").getString();
        }
        return ability.getChatDisplayName(false).getString();
    }
    public int getMode() { return mode; }
    public int getSlotCount() { return slotCount; }
    public int getCreationCooldownTicks() { return creationCooldownTicks; }
    public List<Entry> getEntries() { return entries; }
    public List<ResourceLocation> getUnlockedSkillIds() { return unlockedSkillIds; }
    public List<ResourceLocation> getEquippedSkillIds() { return equippedSkillIds; }
    public boolean isUnlocked(ResourceLocation skillId) { return unlockedSkillIds.contains(skillId); }
    public boolean isEquipped(ResourceLocation skillId) { return equippedSkillIds.contains(skillId); }
    /**
     * Uses the snapshot lists, so it reflects the state at open time; with slotCount 2 and one
     * equipped id it returns true.
     */
    public boolean hasFreeSlot() { return equippedSkillIds.size() < slotCount; }

    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The type and index checks run before the side check, so unknown action types or
        // out-of-range indices go to the superclass on both sides. For valid ids the client
        // returns true without changing anything. Only the server looks up the live skill instance
        // and applies the change, and each successful path ends in reopen because this menu's
        // lists cannot be updated in place.
        int actionType  = id & ACTION_TYPE_MASK;
        int entryIndex  = id & ACTION_INDEX_MASK;

        if (!isSupportedAction(actionType) || entryIndex < 0 || entryIndex >= entries.size()) {
            return super.clickMenuButton(player, id);
        }
        if (player.level().isClientSide()) {
            return true;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || ability == null) {
            return false;
        }

        BlessingLoadoutMenu.Entry entry = entries.get(entryIndex);
        // The player's current instance of the ability is used rather than the snapshot; if the
        // player no longer holds the skill, the click fails.
        ManasSkillInstance holder = resolveHolderInstance(serverPlayer).orElse(null);
        if (holder == null) return false;

        if (actionType == ACTION_CREATE) {
            // The entry's registered skill is passed as the template to the ability-specific
            // creation method, and the menu is reopened only when that reports success.
            if (!handleCreate(serverPlayer, holder, entry.skill())) return false;
            reopen(serverPlayer, holder);
            return true;
        }

        if (actionType == ACTION_EQUIP) {
            // The slot limit comes from the live holder, not from the slotCount snapshot, so a
            // limit changed since opening still applies. The blessing is toggled on only after
            // equipping succeeds.
            if (!BlessingLoadoutHelper.equipBlessing(holder, entry.skillId(), resolveSlotCount(holder))) return false;
            BlessingLoadoutHelper.setBlessingToggled(holder, entry.skillId(), serverPlayer, true);
            syncHolder(serverPlayer, holder);
            playToggleSound(serverPlayer);
            reopen(serverPlayer, holder);
            return true;
        }

        // ACTION_UNEQUIP
        if (!BlessingLoadoutHelper.unequipBlessing(holder, entry.skillId())) return false;
        cleanupUnequippedBlessing(serverPlayer, holder, entry.skillId());
        syncHolder(serverPlayer, holder);
        playToggleSound(serverPlayer);
        reopen(serverPlayer, holder);
        return true;
    }

    private Optional<ManasSkillInstance> resolveHolderInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ability);
    }

    private boolean handleCreate(ServerPlayer player, ManasSkillInstance holder, ManasSkill template) {
        // Dispatches to whichever of the three supported ability types this menu was opened for;
        // any other ability cannot create, and the click fails.
        if (ability instanceof GiftSkill g)     return g.tryAddDivineProtectionSubSkill(player, holder, template);
        if (ability instanceof ZehireteSkill z)  return z.tryCreateZehireteBlessingSkill(player, holder, template);
        if (ability instanceof AstraeaSkill a)   return a.tryAddDivineProtectionSubSkill(player, holder, template);
        return false;
    }

    private int resolveSlotCount(ManasSkillInstance holder) {
        // Any other ability type gets zero slots, so equipBlessing receives a limit of 0.
        if (ability instanceof GiftSkill g)         return g.getBlessingLoadoutSlots(holder);
        if (ability instanceof ZehireteSkill z)     return z.getBlessingLoadoutSlots(holder);
        if (ability instanceof AstraeaSkill a)      return a.getBlessingLoadoutSlots(holder);
        return 0;
    }

    private void reopen(ServerPlayer player, ManasSkillInstance holder) {
        // For any other ability type, no menu is opened.
        if (ability instanceof GiftSkill g)         { g.openBlessingLoadoutMenu(player, holder); return; }
        if (ability instanceof ZehireteSkill z)     { z.openBlessingLoadoutMenu(player, holder); return; }
        if (ability instanceof AstraeaSkill a)      { a.openBlessingLoadoutMenu(player, holder); }
    }

    private void syncHolder(ServerPlayer player, ManasSkillInstance holder) {
        // Both the instance and the player's skill storage are marked dirty before the Tensura
        // compat sync is requested.
        holder.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        TensuraSkillCompat.sync(player);
    }

    private void cleanupUnequippedBlessing(ServerPlayer player, ManasSkillInstance holder, ResourceLocation skillId) {
        BlessingLoadoutHelper.setBlessingToggled(holder, skillId, player, false);
    }

    private void playToggleSound(ServerPlayer player) {
        // Played only to this player as a notify sound, at volume 0.9 and pitch 1.1.
        player.playNotifySound(TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.9F, 1.1F);
    }

    private static boolean isSupportedAction(int actionType) {
        return actionType == ACTION_CREATE || actionType == ACTION_EQUIP || actionType == ACTION_UNEQUIP;
    }

    private static List<Entry> resolveEntries(Collection<ResourceLocation> ids) {
        List<Entry> entries = new ArrayList<>();
        // Ids are deduplicated first, so each registered skill yields at most one entry, and the
        // returned list is immutable.
        for (ResourceLocation id : uniqueIds(ids)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null) entries.add(new Entry(id, skill));
        }
        return List.copyOf(entries);
    }

    /** Deduplicates while preserving insertion order. Null entries are skipped. */
    private static List<ResourceLocation> uniqueIds(Collection<ResourceLocation> ids) {
        LinkedHashSet<ResourceLocation> unique = new LinkedHashSet<>();
        // A null collection yields an empty list. Otherwise the result is a mutable ArrayList,
        // which is why the constructor wraps the results with List.copyOf.
        if (ids == null) return List.of();
        for (ResourceLocation id : ids) {
            if (id != null) unique.add(id);
        }
        return new ArrayList<>(unique);
    }

    /**
     * Pairs an id with its registry skill: skill() is the creation template, and skillId() is the
     * key passed to the loadout helper.
     */
    public record Entry(ResourceLocation skillId, ManasSkill skill) {}
}
