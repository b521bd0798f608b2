/*
 * Builds timed Noble Phantasm item stacks, tracks per-type summon cooldowns and selection limits,
 * expires stacks by wall-clock age, and keeps per-player continuity records of their EP values and
 * custom names. Cooldowns and records both live in skill-instance tags: cooldowns on the instance
 * passed to the menu, records on the player's Gilgamesh God of Myth instance. A stack is
 * recognised by a type tag in its custom data, or else by its item. Every second, the player tick
 * calls tickExpiry and then recordAll. tickExpiry records a stack's final values before clearing
 * it, and restoreRecord later copies those values onto a new stack.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.gear.NoblePhantasmArmorItem;
import com.github.ixrotro.trnightmare.menu.NoblePhantasmMenu;
import com.github.ixrotro.trnightmare.registry.NoblePhantasmItems;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Creates Noble Phantasm stacks, stamped with a creation timestamp, and tracks their
 * cooldowns, expiry and per-player continuity records.
 */
public final class NoblePhantasmHelper {
    /**
     * Holds only static members and is never instantiated.
     */
    private NoblePhantasmHelper() {}

    /** Stack custom-data keys. */
    public static final String PHANTASM_TYPE_TAG = "trnightmare_phantasm_type";
    /**
     * Holds a wall-clock time in milliseconds from System.currentTimeMillis, not game ticks, so a
     * stack keeps ageing while the world is not running.
     */
    public static final String PHANTASM_CREATED_UNIX_TAG = "trnightmare_phantasm_created_unix";
    public static final String PHANTASM_EXPIRES_TAG = "trnightmare_phantasm_expires"; // legacy tag; value = creation + 20 min
    /** Twenty minutes, in milliseconds. */
    public static final long PHANTASM_DURATION_MS = 20L * 60L * 1000L;
    /** Thirty minutes, in game ticks — per-type summon cooldown window. */
    public static final int PHANTASM_COOLDOWN_TICKS = 20 * 60 * 30;
    /** Any EP value at or above this counts as a named Phantasm stack. */
    public static final double NAMED_EP = 1_000_000.0;
    /** Maximum EP a freshly created Phantasm stack can hold. */
    public static final double PHANTASM_MAX_EP = 2_000_000.0;
    /** EP gain applied to freshly created Phantasm stacks. */
    public static final double PHANTASM_EP_GAIN = 0.05;

    /** Stored under the default skill instance's tag. */
    private static final String PHANTASM_RECORDS_TAG = "trnightmare_phantasm_records";
    /**
     * Field keys inside each per-stack record compound; writeRecord writes the four EP fields
     * together or not at all.
     */
    private static final String RECORD_EP = "EP";
    private static final String RECORD_MAX_EP = "MaxEP";
    private static final String RECORD_DURABILITY = "Durability";
    private static final String RECORD_GAIN = "Gain";
    private static final String RECORD_NAME = "Name";

    /** Opens the Phantasm pick screen, listing which enabled types are off cooldown. */
    public static void openMenu(ServerPlayer player, ManasSkillInstance instance, int mode, Skill skill) {
        // The skill mode's own cooldown is checked first, so a player on cooldown gets the generic
        // message even when some types would be free.
        if (GilgameshSkillCore.onCooldown(instance, mode)) {
            player.displayClientMessage(Component.translatable("tensura.skill.cooldown").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Per-type cooldowns are stored as game-time deadlines in ticks, so they are compared
        // against game time here, not against the clock used for expiry.
        long now = player.level().getGameTime();
        List<NoblePhantasmType> types = Arrays.stream(NoblePhantasmType.values())
                .filter(NoblePhantasmType::enabled)
                .toList();
        // Built as a list parallel to types: index i says whether types.get(i) can be picked now.
        List<Boolean> selectable = new ArrayList<>(types.size());
        for (NoblePhantasmType type : types) {
            selectable.add(!isOnCooldown(instance, type, now));
        }
        // Opening the menu only makes sense if at least one enabled type is off cooldown.
        if (selectable.stream().noneMatch(Boolean::booleanValue)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.gilgamesh.phantasmal.exhausted").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The skill's name is preferred as the title, and the instance display name covers a null
        // name.
        Component menuTitle = skill.getName();
        if (menuTitle == null) menuTitle = instance.getDisplayName();
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new NoblePhantasmMenu(
                        containerId, instance.getSkill(), mode, types, selectable),
                menuTitle), buf -> {
            // The extra data is the skill id, the mode, a VarInt count, and then one id/selectable
            // pair per type in list order, so any reader must consume it in exactly this order.
            buf.writeResourceLocation(instance.getSkillId());
            buf.writeInt(mode);
            buf.writeVarInt(types.size());
            for (int i = 0; i < types.size(); i++) {
                buf.writeUtf(types.get(i).id());
                buf.writeBoolean(selectable.get(i));
            }
        });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0f);
    }

    public static List<ItemStack> createStacks(NoblePhantasmType type) {
        // One timestamp is shared by every piece, so all pieces of an armour set expire on the
        // same check.
        long created = System.currentTimeMillis();
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : NoblePhantasmItems.pieces(type)) {
            ItemStack stack = new ItemStack(item);
            stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data ->
                data.update(tag -> {
                    tag.putString(PHANTASM_TYPE_TAG, type.id());
                    tag.putLong(PHANTASM_CREATED_UNIX_TAG, created);
                    tag.putLong(PHANTASM_EXPIRES_TAG, created + PHANTASM_DURATION_MS);
                }));
            // Fresh stacks start at 0 EP with a 2,000,000 cap. Because 0 is below NAMED_EP, a new
            // weapon is not named, and activeType returns null for it until its EP reaches
            // 1,000,000.
            stack.set(TensuraDataComponents.MAX_EP.get(), PHANTASM_MAX_EP);
            stack.set(TensuraDataComponents.EP.get(), 0.0D);
            stack.set(TensuraDataComponents.EP_DURABILITY.get(), 0.0D);
            stack.set(TensuraDataComponents.EP_GAIN.get(), PHANTASM_EP_GAIN);
            stacks.add(stack);
        }
        return stacks;
    }

    // --- Per-type summon cooldowns, stored on the skill instance tag ---

    public static boolean isOnCooldown(ManasSkillInstance instance, NoblePhantasmType type, long gameTime) {
        // getCompound yields a detached empty compound when the key is absent, so a type that was
        // never marked reads as off cooldown.
        CompoundTag cooldowns = instance.getOrCreateTag().getCompound("trnightmare_phantasm_cooldowns");
        if (!cooldowns.contains(type.id())) return false;
        // Example: marked at game time 1000, the stored deadline is 37000, so the type is blocked
        // through tick 36999 and free from tick 37000.
        return cooldowns.getLong(type.id()) > gameTime;
    }

    public static void markCooldown(ManasSkillInstance instance, NoblePhantasmType type, long gameTime) {
        CompoundTag tag = instance.getOrCreateTag();
        // Because a missing compound comes back detached, it must be put back onto the tag below,
        // or the first mark would be lost.
        CompoundTag cooldowns = tag.getCompound("trnightmare_phantasm_cooldowns");
        // 20 * 60 * 30 = 36000 ticks, which is thirty minutes at 20 ticks per second.
        cooldowns.putLong(type.id(), gameTime + PHANTASM_COOLDOWN_TICKS);
        tag.put("trnightmare_phantasm_cooldowns", cooldowns);
        // Marks the instance dirty so the changed tag is saved.
        instance.markDirty();
    }

    public static @Nullable NoblePhantasmType typeOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            // The tag is read from a copy. If it is absent or names no known type, the item-based
            // fallback decides.
            NoblePhantasmType type = NoblePhantasmType.byId(data.copyTag().getString(PHANTASM_TYPE_TAG));
            if (type != null) return type;
        }
        return fallbackTypeFromItem(stack);
    }

    /** Default Gilgamesh's skill instance, used to store Phantasm EP/name continuity. */
    private static @Nullable ManasSkillInstance phantasmInstance(Player player) {
        // Returns null when the player lacks the skill; the record methods then do nothing.
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.GILGAMESH_GOD_OF_MYTH.get()).orElse(null);
    }

    /** Stacks without the type tag are recognised from the item itself. */
    private static @Nullable NoblePhantasmType fallbackTypeFromItem(ItemStack stack) {
        // Armour pieces carry their type on the item class, which covers all four slots. The
        // registry loop below skips armour types because itemId only names the chestplate.
        if (stack.getItem() instanceof NoblePhantasmArmorItem armor) return armor.phantasm();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        for (NoblePhantasmType type : NoblePhantasmType.values()) {
            if (!type.isArmor() && type.itemId().equals(itemId)) return type;
        }
        return null;
    }

    public static boolean isPhantasmStack(ItemStack stack) {
        return typeOf(stack) != null;
    }

    /** Returns the stack's type, except for weapons that are not yet named. */
    public static @Nullable NoblePhantasmType activeType(ItemStack stack) {
        NoblePhantasmType type = typeOf(stack);
        if (type == null) return null;
        // Weapons count only once named. For example, a weapon at 999,999 EP gives null and one at
        // 1,000,000 gives its type, while shields, relics, grimoires and armour always give their
        // type.
        return type.isWeapon() && !isNamed(stack) ? null : type;
    }

    /** All Phantasm types present in the player's inventory. */
    public static Set<NoblePhantasmType> activeSelections(Player player) {
        Set<NoblePhantasmType> active = EnumSet.noneOf(NoblePhantasmType.class);
        // Walks every slot of the player's Inventory container, and an EnumSet drops duplicates,
        // so two copies of one type count once.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            NoblePhantasmType type = typeOf(player.getInventory().getItem(i));
            if (type != null) active.add(type);
        }
        return active;
    }

    public static int activeSelectionCount(Player player) {
        return selectionCount(activeSelections(player));
    }

    public static int maxSelections(boolean mastered) {
        // Mastery raises the limit from 2 to 4 distinct selections.
        return mastered ? 4 : 2;
    }

    /** Counts distinct selections, treating a present partner pair as one choice. */
    private static int selectionCount(Set<NoblePhantasmType> active) {
        int count = 0;
        for (NoblePhantasmType type : active) {
            NoblePhantasmType partner = type.partner();
            // When both partners are present, only the one with the lower ordinal is counted. With
            // GAE_BUIDHE (8), GAE_DEARG (9) and AVALON present, GAE_DEARG is skipped and the count
            // is 2.
            if (partner != null && active.contains(partner) && type.ordinal() >= partner.ordinal()) continue;
            count++;
        }
        return count;
    }

    /** Returns the reason a Phantasm cannot be summoned now, or null if it is allowed. */
    public static @Nullable Component blockReason(Player player, boolean mastered, NoblePhantasmType type) {
        Set<NoblePhantasmType> active = activeSelections(player);
        // Checks run in this order: the same type already held, then a second armour set, then the
        // overall limit.
        if (active.contains(type)) {
            return Component.translatable("trnightmare.skill.gilgamesh.phantasmal.already_active");
        }
        // At most one armour type may be held at a time, whatever the limit.
        if (type.isArmor()) {
            for (NoblePhantasmType other : active) {
                if (other.isArmor()) {
                    return Component.translatable("trnightmare.skill.gilgamesh.phantasmal.category_taken",
                            Component.translatable("trnightmare.phantasm.category.armor"));
                }
            }
        }

        // Adding the partner of a held type does not raise selectionCount, so it is allowed even
        // at the limit. For example, an unmastered player holding GAE_BUIDHE and AVALON (count 2)
        // may still add GAE_DEARG.
        boolean joinsPair = type.partner() != null && active.contains(type.partner());
        if (!joinsPair && selectionCount(active) >= maxSelections(mastered)) {
            return Component.translatable("trnightmare.skill.gilgamesh.phantasmal.limit", maxSelections(mastered));
        }
        return null;
    }

    // --- Creation-time stamping + the 20-minute expiry ---

    public static long createdUnix(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0L;
        CompoundTag tag = data.copyTag();
        // When neither tag exists, getLong returns 0, the result is -1,200,000, and callers treat
        // any value at or below 0 as untimed.
        if (tag.contains(PHANTASM_CREATED_UNIX_TAG)) return tag.getLong(PHANTASM_CREATED_UNIX_TAG);
        // Legacy stacks stored only an expiry; derive the creation time from it.
        return tag.getLong(PHANTASM_EXPIRES_TAG) - PHANTASM_DURATION_MS;
    }

    /** Adds the timed-weapon line for stacks that carry a creation time. */
    public static void appendExpiryTooltip(ItemStack stack, List<Component> lines) {
        // Untimed stacks get no timed-weapon line.
        if (createdUnix(stack) <= 0L) return;
        lines.add(Component.translatable("trnightmare.phantasm.timed_weapon")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Called every second from the player tick; clears expired Phantasm stacks. */
    public static void tickExpiry(Player player) {
        // Expiry and record writes happen only on the server side.
        if (player.level().isClientSide()) return;
        // The clock is read once, so every slot in this pass is judged against the same moment.
        long now = System.currentTimeMillis();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // The order matters: recordStack must read the stack before it is replaced with EMPTY,
            // or its final EP and name would be lost.
            if (isExpired(stack, now)) {
                // Keep the final values as the player's continuity record.
                recordStack(player, stack);
                player.getInventory().setItem(i, ItemStack.EMPTY);
            } else if (typeOf(stack) != null) {
                // Clear any genesis mark left on a live Phantasm stack.
                GilgameshGenesisWeaponHelper.clearGenesisMark(stack);
            }
        }
    }

    public static boolean isExpired(ItemStack stack) {
        return isExpired(stack, System.currentTimeMillis());
    }

    private static boolean isExpired(ItemStack stack, long nowUnix) {
        // Non-Phantasm and untimed stacks never expire.
        if (!isPhantasmStack(stack)) return false;
        long created = createdUnix(stack);
        if (created <= 0L) return false; // stacks without a timestamp never expire
        // Expiry is inclusive. A stack created at T expires on the first check at or after T +
        // 1,200,000 ms.
        return nowUnix - created >= PHANTASM_DURATION_MS;
    }

    public static double weaponEp(ItemStack stack) {
        // A missing EP component reads as 0.
        Double ep = stack.get(TensuraDataComponents.EP.get());
        return ep == null ? 0.0D : ep;
    }

    /** A Phantasm stack counts as named once its EP reaches NAMED_EP. */
    public static boolean isNamed(ItemStack stack) {
        // The Phantasm check keeps ordinary items with high EP from counting as named.
        return isPhantasmStack(stack) && weaponEp(stack) >= NAMED_EP;
    }

    /** Saves continuity records for every Phantasm in the player's inventory. */
    public static void recordAll(Player player) {
        if (player.level().isClientSide()) return;
        ManasSkillInstance instance = phantasmInstance(player);
        if (instance == null) return;
        // Records are written slot by slot, and the skill storage is marked dirty once, and only
        // if some record actually changed.
        boolean changed = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            changed |= writeRecord(instance, player.getInventory().getItem(i), player.registryAccess());
        }
        if (changed) {
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
        }
    }

    /** Saves the continuity record for a single stack. */
    public static void recordStack(Player player, ItemStack stack) {
        ManasSkillInstance instance = phantasmInstance(player);
        // writeRecord runs first; the dirty marks follow only when it reports a change.
        if (instance != null && writeRecord(instance, stack, player.registryAccess())) {
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
        }
    }

    /** Armour pieces get distinct per-piece records, keyed by item path. */
    private static String recordKey(ItemStack stack, NoblePhantasmType type) {
        // Weapons and utilities share one record per type, while each armour piece is keyed by its
        // item registry path, so helmet and boots keep separate values.
        return type.isArmor() ? BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() : type.id();
    }

    /** Applies a stored continuity record (EP values and custom name) to a new stack. */
    public static void restoreRecord(
            ManasSkillInstance instance, ItemStack stack, NoblePhantasmType type, HolderLookup.Provider registries) {
        CompoundTag records = instance.getOrCreateTag().getCompound(PHANTASM_RECORDS_TAG);
        String key = recordKey(stack, type);
        // A stack with no saved record keeps its creation defaults.
        if (!records.contains(key)) return;
        CompoundTag record = records.getCompound(key);
        // MaxEP is written only together with the other three EP fields, so its presence guards
        // all four values.
        if (record.contains(RECORD_MAX_EP)) {
            stack.set(TensuraDataComponents.MAX_EP.get(), record.getDouble(RECORD_MAX_EP));
            stack.set(TensuraDataComponents.EP.get(), record.getDouble(RECORD_EP));
            stack.set(TensuraDataComponents.EP_DURABILITY.get(), record.getDouble(RECORD_DURABILITY));
            stack.set(TensuraDataComponents.EP_GAIN.get(), record.getDouble(RECORD_GAIN));
        }
        if (record.contains(RECORD_NAME)) {
            // The name is parsed from the JSON that writeRecord stored; a null result leaves the
            // stack's name unchanged.
            Component name = Component.Serializer.fromJson(record.getString(RECORD_NAME), registries);
            if (name != null) stack.set(DataComponents.CUSTOM_NAME, name);
        }
    }

    private static boolean writeRecord(ManasSkillInstance instance, ItemStack stack, HolderLookup.Provider registries) {
        // Non-Phantasm stacks produce no record and report no change.
        NoblePhantasmType type = typeOf(stack);
        if (type == null) return false;
        String key = recordKey(stack, type);
        CompoundTag record = new CompoundTag();
        Double max = stack.get(TensuraDataComponents.MAX_EP.get());
        // EP fields are saved only when the stack has a positive MaxEP.
        if (max != null && max > 0.0D) {
            record.putDouble(RECORD_MAX_EP, max);
            record.putDouble(RECORD_EP, weaponEp(stack));
            // A missing durability value falls back to the current EP, and a missing gain falls
            // back to 0.
            record.putDouble(RECORD_DURABILITY, stack.getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), weaponEp(stack)));
            record.putDouble(RECORD_GAIN, stack.getOrDefault(TensuraDataComponents.EP_GAIN.get(), 0.0D));
        }
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // A custom name equal to the type's default translatable name is not stored, so only
        // player-chosen names persist.
        if (name != null && !name.equals(Component.translatable(type.nameKey()))) {
            record.putString(RECORD_NAME, Component.Serializer.toJson(name, registries));
        }

        // Only write and report a change when the record actually differs.
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag records = tag.getCompound(PHANTASM_RECORDS_TAG);
        // An empty record, with no EP data and no custom name, never overwrites an existing one. A
        // record equal to the stored one is skipped, which keeps recordAll from marking dirty
        // every second.
        if (record.equals(records.getCompound(key)) || record.isEmpty()) return false;
        records.put(key, record);
        // The whole entry under this key is replaced, and the records compound is put back because
        // getCompound may have returned a detached one.
        tag.put(PHANTASM_RECORDS_TAG, records);
        return true;
    }
}
