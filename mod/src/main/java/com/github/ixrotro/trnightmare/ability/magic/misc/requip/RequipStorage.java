package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.menu.RequipArmoryMenu;
import com.github.ixrotro.trnightmare.registry.magic.RequipMagics;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Requip's saved-loadouts store: the loadouts ({@link #load}/{@link #save}), the per-loadout name, the per-loadout
 * form, and the selected loadout. Persisted as a {@code CompoundTag} attachment that copies on death. */
public final class RequipStorage {

    /**
     * Nothing in LOADOUTS or FORM_STATE exists until register(bus) hands this register to the mod
     * event bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "trnightmare");

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> LOADOUTS =
            ATTACHMENTS.register("requip_loadouts", () -> AttachmentType
                    .<CompoundTag>builder(() -> new CompoundTag())
                    .serialize(new IAttachmentSerializer<CompoundTag, CompoundTag>() {
                        // Both directions hand out a copy, so the saved tag and the live
                        // attachment never share one CompoundTag.
                        @Override public @NotNull CompoundTag read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) { return tag.copy(); }
                        @Override public @NotNull CompoundTag write(CompoundTag tag, HolderLookup.Provider provider) { return tag.copy(); }
                    })
                    .copyOnDeath()
                    .build());

    /** A separate form-state store, copied on death like the loadouts. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> FORM_STATE =
            ATTACHMENTS.register("requip_form_state", () -> AttachmentType
                    .<CompoundTag>builder(() -> new CompoundTag())
                    .serialize(new IAttachmentSerializer<CompoundTag, CompoundTag>() {
                        // Both directions copy here too, for the same reason as the loadouts
                        // store.
                        @Override public @NotNull CompoundTag read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) { return tag.copy(); }
                        @Override public @NotNull CompoundTag write(CompoundTag tag, HolderLookup.Provider provider) { return tag.copy(); }
                    })
                    .copyOnDeath()
                    .build());

    /** The baseline three loadouts; +1 for Requip mastery, +1 for The Knight mastery (max five). */
    public static final int BASE_COUNT = 3;
    /**
     * Storage always has room for BASE_COUNT plus both mastery bonuses (3 + 2). Indexes 0..COUNT-1
     * are accepted whether or not they are unlocked.
     */
    public static final int COUNT = 5;

    /** Longest name a loadout keeps. */
    public static final int NAME_LIMIT = 24;

    /** Most weapons {@link #weapons} collects from the saved loadouts. */
    private static final int WEAPON_LIMIT = 12;

    /**
     * These keys get the loadout index appended and share the LOADOUTS tag with the item lists, so
     * loadout 2's name lives under "Name2".
     */
    private static final String NAME_KEY = "Name";
    private static final String SELECTED_KEY = "Selected";
    private static final String FORM_KEY = "Form";

    /** Gear slots in fixed order: both hands, then head / chest / legs / feet — the slots a loadout manages. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /** The result of a swap or store. {@link #BLOCKED} means nothing happened at all. */
    public enum Outcome { SWAPPED, STORED, EMPTY, NOTHING, BLOCKED }

    /**
     * Everything one swap or store did.
     *
     * @param outcome the high-level result
     * @param shown   the stacks now worn after a swap, or the stacks now held by the loadout after a store
     * @param locked  how many slots refused because of bound armor
     * @param kept    store-mode only: occupied slots whose loadout position was already holding something
     */
    public record Result(Outcome outcome, List<ItemStack> shown, int locked, int kept) {}

    private RequipStorage() {}

    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }

    /**
     * Item-list key for one loadout; loadout 2 is stored under "Loadout2".
     */
    private static String key(int loadout) {
        return "Loadout" + loadout;
    }

    /**
     * A missing key or a short list reads as EMPTY in the missing positions, and list entries past
     * SLOTS.length are ignored. The result always has SLOTS.length entries.
     */
    private static ItemStack[] read(ServerPlayer player, CompoundTag all, int loadout) {
        ListTag list = all.getList(key(loadout), Tag.TAG_COMPOUND);
        ItemStack[] stacks = new ItemStack[SLOTS.length];
        for (int i = 0; i < SLOTS.length; i++) {
            stacks[i] = i < list.size()
                    ? ItemStack.parseOptional(player.registryAccess(), list.getCompound(i))
                    : ItemStack.EMPTY;
        }
        return stacks;
    }

    /**
     * One entry per stack, empties included, so list position i always lines up with SLOTS[i] when
     * read back.
     */
    private static ListTag write(ServerPlayer player, ItemStack[] stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            Tag saved = stack.isEmpty() ? new CompoundTag() : stack.save(player.registryAccess());
            // A save that is not a compound becomes an empty compound, so the entry still holds
            // its place and the positions after it do not shift.
            list.add(saved instanceof CompoundTag tag ? tag : new CompoundTag());
        }
        return list;
    }

    /** Whether every stack in the loadout is empty. */
    private static boolean allEmpty(ItemStack[] stacks) {
        for (ItemStack stack : stacks) if (!stack.isEmpty()) return false;
        return true;
    }

    /** Whether the worn stack in {@code slot} is bound armor a swap must not touch. With {@code
     * creativeIgnoresBinding}, a creative player's bound armor may leave. */
    private static boolean locked(ServerPlayer player, EquipmentSlot slot, ItemStack stack, boolean creativeIgnoresBinding) {
        // Hand slots and empty slots are never locked; only worn armor can be.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR || stack.isEmpty()) return false;
        if (creativeIgnoresBinding && player.isCreative()) return false;
        return EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE);
    }

    /** Whether the gear may be touched right now — alive, not a spectator, and with either the player's own
     * inventory or a {@link RequipArmoryMenu} open. */
    private static boolean usable(ServerPlayer player) {
        // Gear only changes while the plain inventory or the armory is the open menu. Any other
        // container blocks the change.
        return player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && (player.containerMenu == player.inventoryMenu || player.containerMenu instanceof RequipArmoryMenu);
    }

    /** Stores the new loadout data and refreshes an open armory menu. */
    private static void commit(ServerPlayer player, CompoundTag next) {
        // Only swap, store and spill go through here. save, rename, select and setForm write with
        // setData alone and do not refresh an open armory.
        player.setData(LOADOUTS, next);
        if (player.containerMenu instanceof RequipArmoryMenu menu) {
            menu.reload();
            menu.broadcastChanges();
        }
    }

    // =====================================================================================
    // The forms
    // =====================================================================================

    /** The loadouts the entity holds: the three baseline, {@code +1} once Requip is mastered, {@code +1} once The
     * Knight is mastered. */
    public static int unlocked(LivingEntity entity) {
        int count = BASE_COUNT;
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        if (skills.getSkill(RequipMagics.REQUIP.get()).filter(i -> i.isMastered(entity)).isPresent()) count++;
        if (skills.getSkill(RequipMagics.THE_KNIGHT.get()).filter(i -> i.isMastered(entity)).isPresent()) count++;
        return count;
    }

    /** The form loadout {@code loadout} is rigged with, or {@code null} when none. */
    public static @Nullable RequipForm form(ServerPlayer player, int loadout) {
        // Forms are stored as ordinal + 1, so an absent key (getInt gives 0) becomes -1, which no
        // ordinal can match.
        return RequipForm.of(player.getData(LOADOUTS).getInt(FORM_KEY + loadout) - 1);
    }

    /** Rig loadout {@code loadout} with {@code form}, or clear it with {@code null}. */
    public static void setForm(ServerPlayer player, int loadout, @Nullable RequipForm form) {
        // An out-of-range index is ignored silently. Whether the loadout is unlocked is not
        // checked.
        if (loadout < 0 || loadout >= COUNT) return;
        // Work on a copy and set it back, so the tag previously returned by getData is never
        // changed in place.
        CompoundTag next = player.getData(LOADOUTS).copy();
        if (form == null) next.remove(FORM_KEY + loadout);
        else next.putInt(FORM_KEY + loadout, form.ordinal() + 1);
        player.setData(LOADOUTS, next);
    }

    /** A stack's flat main-hand attack damage, summed from its own attribute modifiers. */
    public static double attackOf(ItemStack stack) {
        // A one-element array, because the lambda below cannot assign to a local variable.
        double[] total = {0.0};
        stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            // Only flat ADD_VALUE attack-damage modifiers for the main hand count. Multiplied
            // modifiers and the wielder's base damage are left out.
            if (attribute.is(Attributes.ATTACK_DAMAGE) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
                total[0] += modifier.amount();
        });
        return total[0];
    }

    /** The weapons Requip follows — the main-hand item and the hand positions of every unlocked loadout, the latter
     * capped at {@link #WEAPON_LIMIT}. Stacks without attack damage are left out. */
    public static List<ItemStack> weapons(LivingEntity entity) {
        List<ItemStack> out = new ArrayList<>();
        // The main-hand item goes in first and counts toward WEAPON_LIMIT, which leaves at most 11
        // places for loadout weapons.
        if (attackOf(entity.getMainHandItem()) > 0) out.add(entity.getMainHandItem().copyWithCount(1));
        if (entity instanceof ServerPlayer player) {
            CompoundTag all = player.getData(LOADOUTS);
            // Only unlocked loadouts are scanned. Items saved in higher indexes stay invisible
            // here until those loadouts unlock again.
            for (int loadout = 0, count = unlocked(player); loadout < count; loadout++) {
                ItemStack[] stacks = read(player, all, loadout);
                // Only the two HAND positions (indexes 0 and 1) are considered. Once the list is
                // full, the remaining stacks are skipped.
                for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i].getType() == EquipmentSlot.Type.HAND
                        && out.size() < WEAPON_LIMIT && attackOf(stacks[i]) > 0)
                    out.add(stacks[i].copyWithCount(1));
            }
        }
        return out;
    }

    // =====================================================================================
    // The loadouts
    // =====================================================================================

    /** How many gear slots a loadout manages. */
    public static int slotCount() {
        return SLOTS.length;
    }

    /** The slot position {@code index} draws from, in loadout order (hands first, then the four armour slots). */
    public static EquipmentSlot slot(int index) {
        // An index outside 0..slotCount()-1 throws ArrayIndexOutOfBoundsException.
        return SLOTS[index];
    }

    /** The stored stacks of loadout {@code loadout}, in slot order, empties as {@link ItemStack#EMPTY}. */
    public static ItemStack[] load(ServerPlayer player, int loadout) {
        // Unlike save, an out-of-range index is clamped rather than ignored: -1 reads loadout 0
        // and 7 reads loadout 4.
        return read(player, player.getData(LOADOUTS), Mth.clamp(loadout, 0, COUNT - 1));
    }

    /** Overwrite loadout {@code loadout} with {@code stacks} (in slot order). Persist-only: nothing is equipped.
     * {@code stacks} shorter than the gear is padded with empties. */
    public static void save(ServerPlayer player, int loadout, List<ItemStack> stacks) {
        // Out-of-range writes are dropped. Stacks past the sixth in the list are ignored.
        if (loadout < 0 || loadout >= COUNT) return;
        ItemStack[] array = new ItemStack[SLOTS.length];
        for (int i = 0; i < SLOTS.length; i++) array[i] = i < stacks.size() ? stacks.get(i) : ItemStack.EMPTY;
        CompoundTag next = player.getData(LOADOUTS).copy();
        next.put(key(loadout), write(player, array));
        player.setData(LOADOUTS, next);
    }

    // =====================================================================================
    // Names
    // =====================================================================================

    /** Clean a chosen name: formatting stripped, text filtered and capped at {@link #NAME_LIMIT}. */
    public static String cleanName(String raw) {
        // null yields the empty name, which rename treats as clearing the name.
        if (raw == null) return "";
        String stripped = ChatFormatting.stripFormatting(raw);
        String clean = StringUtil.filterText(stripped == null ? "" : stripped).trim();
        // Trimmed again after the cut, so a name that breaks on a space can end up shorter than
        // NAME_LIMIT.
        return clean.length() > NAME_LIMIT ? clean.substring(0, NAME_LIMIT).trim() : clean;
    }

    /** The stored name of loadout {@code loadout}, or an empty string when none was chosen. */
    public static String name(ServerPlayer player, int loadout) {
        // getString returns "" for an absent key, which is how "no name" is represented.
        return player.getData(LOADOUTS).getString(NAME_KEY + loadout);
    }

    /** Every loadout's name at once (empty where none). */
    public static String[] names(ServerPlayer player) {
        String[] out = new String[COUNT];
        // Covers all COUNT loadouts, locked ones included.
        for (int i = 0; i < COUNT; i++) out[i] = name(player, i);
        return out;
    }

    /**
     * Set loadout {@code loadout}'s name. The name is stored apart from the loadout's item list.
     *
     * @param name the chosen name, cleaned here and capped at {@link #NAME_LIMIT}; blank clears it back to the
     *             number.
     */
    public static void rename(ServerPlayer player, int loadout, String name) {
        if (loadout < 0 || loadout >= COUNT) return;
        CompoundTag next = player.getData(LOADOUTS).copy();
        String clean = cleanName(name);
        // A name that cleans down to nothing removes the key instead of storing "".
        if (clean.isEmpty()) next.remove(NAME_KEY + loadout);
        else next.putString(NAME_KEY + loadout, clean);
        player.setData(LOADOUTS, next);
    }

    /** The label for loadout {@code loadout}: the number alone, or a translatable number-and-name once named. */
    public static Component label(ServerPlayer player, int loadout) {
        // Shown numbers are one-based: loadout 0 displays as "1".
        Component number = Component.literal(String.valueOf(loadout + 1));
        String name = name(player, loadout);
        return name.isEmpty() ? number : Component.translatable("trnightmare.magic.requip.label_named", number, name);
    }

    // =====================================================================================
    // The selection
    // =====================================================================================

    /** The selected loadout. */
    public static int selected(ServerPlayer player) {
        // An absent key reads as 0, and a stored value out of range is clamped on the way out.
        return Mth.clamp(player.getData(LOADOUTS).getInt(SELECTED_KEY), 0, COUNT - 1);
    }

    /** Remember loadout {@code loadout} as the selected one. */
    public static void select(ServerPlayer player, int loadout) {
        CompoundTag next = player.getData(LOADOUTS).copy();
        // The index is clamped to storage range only. It is not checked against unlocked.
        next.putInt(SELECTED_KEY, Mth.clamp(loadout, 0, COUNT - 1));
        player.setData(LOADOUTS, next);
    }

    // =====================================================================================
    // Swapping
    // =====================================================================================

    /** Whether loadout {@code loadout} holds nothing at all. */
    public static boolean isEmpty(ServerPlayer player, int loadout) {
        // The index is neither clamped nor range-checked. An unknown index finds no list and
        // reports true.
        return allEmpty(read(player, player.getData(LOADOUTS), loadout));
    }

    /** Only the non-empty stacks loadout {@code loadout} holds. */
    public static List<ItemStack> contents(ServerPlayer player, int loadout) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : read(player, player.getData(LOADOUTS), loadout)) if (!stack.isEmpty()) out.add(stack);
        return out;
    }

    /**
     * Swap the worn gear with loadout {@code loadout}: each slot's saved stack comes on and the stack it displaces
     * goes into the loadout. Bound armor stays worn and the loadout keeps its stack for that slot.
     *
     * @param creativeIgnoresBinding whether a creative player's bound armor may be swapped out
     */
    public static Result swap(ServerPlayer player, int loadout, boolean creativeIgnoresBinding) {
        // BLOCKED returns before anything is read or changed.
        if (!usable(player) || loadout < 0 || loadout >= COUNT) return new Result(Outcome.BLOCKED, List.of(), 0, 0);

        CompoundTag all = player.getData(LOADOUTS);
        ItemStack[] incoming = read(player, all, loadout);
        // Swapping with an empty loadout returns EMPTY and does nothing, so it never moves the
        // worn gear into that loadout.
        if (allEmpty(incoming)) return new Result(Outcome.EMPTY, List.of(), 0, 0);

        ItemStack[] stored = new ItemStack[SLOTS.length];
        ItemStack[] worn = new ItemStack[SLOTS.length];
        int locked = 0;
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack current = player.getItemBySlot(SLOTS[i]);
            if (locked(player, SLOTS[i], current, creativeIgnoresBinding)) {
                stored[i] = incoming[i]; // the position keeps what it holds
                worn[i] = current;
                // A locked slot counts only when the loadout had something that could not come on.
                // Locked armor over an empty position does not count.
                if (!incoming[i].isEmpty()) locked++;
            } else {
                // Copied so that the saved entry does not share the stack that is about to leave
                // the slot.
                stored[i] = current.copy();
                worn[i] = incoming[i];
            }
        }

        // The new loadout contents are captured before any slot is changed.
        ListTag list = write(player, stored);
        CompoundTag next = all.copy();
        next.put(key(loadout), list);

        List<ItemStack> shown = new ArrayList<>();
        for (int i = 0; i < SLOTS.length; i++) {
            // Compared by identity: a locked slot keeps its own stack object and is not set again.
            if (worn[i] != player.getItemBySlot(SLOTS[i])) player.setItemSlot(SLOTS[i], worn[i]);
            // The result also lists locked armor that stayed on, not only the stacks that came in.
            if (!worn[i].isEmpty()) shown.add(worn[i]);
        }
        // Committed after the slots change, so an armory reload shows the new loadout alongside
        // the new gear.
        commit(player, next);
        player.inventoryMenu.broadcastChanges();
        // kept has no meaning for a swap and is always 0.
        return new Result(Outcome.SWAPPED, shown, locked, 0);
    }

    /**
     * Put what is worn into loadout {@code loadout}, emptying the slots it takes from. An occupied slot whose loadout
     * position already holds something is left worn and counted into {@code kept}; bound armor is counted into
     * {@code locked}.
     */
    public static Result store(ServerPlayer player, int loadout, boolean creativeIgnoresBinding) {
        if (!usable(player) || loadout < 0 || loadout >= COUNT) return new Result(Outcome.BLOCKED, List.of(), 0, 0);

        CompoundTag all = player.getData(LOADOUTS);
        ItemStack[] held = read(player, all, loadout);
        ItemStack[] stored = new ItemStack[SLOTS.length];
        boolean[] take = new boolean[SLOTS.length];
        int locked = 0, kept = 0, moved = 0;
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack current = player.getItemBySlot(SLOTS[i]);
            // By default each position keeps what the loadout already holds; only the branch below
            // replaces it.
            stored[i] = held[i];
            if (current.isEmpty()) continue;
            // Locked is checked first, so bound armor over an occupied position counts as locked,
            // not kept.
            if (locked(player, SLOTS[i], current, creativeIgnoresBinding)) locked++;
            else if (!held[i].isEmpty()) kept++;
            else {
                stored[i] = current.copy();
                take[i] = true;
                moved++;
            }
        }
        // With nothing moved, neither the data nor the slots are touched. The locked and kept
        // counts still report why.
        if (moved == 0) return new Result(Outcome.NOTHING, List.of(), locked, kept);

        ListTag list = write(player, stored);
        CompoundTag next = all.copy();
        next.put(key(loadout), list);
        // Only the slots that were copied into the loadout above are emptied.
        for (int i = 0; i < SLOTS.length; i++) if (take[i]) player.setItemSlot(SLOTS[i], ItemStack.EMPTY);
        commit(player, next);
        player.inventoryMenu.broadcastChanges();

        List<ItemStack> shown = new ArrayList<>();
        // Lists the whole loadout after the store, including stacks it held before.
        for (ItemStack stack : stored) if (!stack.isEmpty()) shown.add(stack);
        return new Result(Outcome.STORED, shown, locked, kept);
    }

    /**
     * Empty every loadout into the player's inventory (what does not fit is dropped) and clear all stored data,
     * names and selection included.
     */
    public static void spill(ServerPlayer player) {
        // There is no usable() check here. All COUNT loadouts are emptied, locked ones included.
        CompoundTag all = player.getData(LOADOUTS);
        List<ItemStack> spilled = new ArrayList<>();
        for (int loadout = 0; loadout < COUNT; loadout++) {
            for (ItemStack stack : read(player, all, loadout)) if (!stack.isEmpty()) spilled.add(stack);
        }
        // The stored data is cleared before the items are handed out, so the stacks never sit in a
        // loadout and the inventory at once. Names, selection and forms go too, since they share
        // this tag.
        commit(player, new CompoundTag());
        // Stacks that do not fit in the inventory are dropped.
        for (ItemStack stack : spilled) player.getInventory().placeItemBackInInventory(stack);
    }
}
