package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.SermonOfSwordsConfig;
import com.github.ixrotro.trnightmare.entity.mysticism.NightmareFlyingWeaponProjectile;
import com.github.ixrotro.trnightmare.gear.SermonSwordItem;
import com.github.ixrotro.trnightmare.menu.SermonMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SermonStatePacket;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Sermon of Swords: a unique skill that summons a bound sword and flies stored weapons around the user.
 *
 * The skill keeps a {@link #STORE_SIZE}-slot container in its tag, edited through {@link SermonMenu}:
 * the first {@link #STRENGTH_SIZE} slots hold weapons whose enchantments are merged onto the summoned
 * sword, the next {@link #ARSENAL_SIZE} hold the weapons that fly during attack and defend.
 *
 * Mode layout (per-key): mode 0 = summon/dismiss the bound sword in slot 0, mode 1 = open the
 * container, mode 2 = swarm attack (HOLD, volley on release), mode 3 = comet defense (HOLD).
 */
public class SermonOfSwordsSkill extends Skill {

    public static final int MODE_SUMMON = 0;
    public static final int MODE_STRENGTHENING = 1;
    public static final int MODE_ATTACK = 2;
    public static final int MODE_DEFEND = 3;
    public static final int MODE_COUNT = 4;

    public static final int STRENGTH_SIZE = 3;
    public static final int ARSENAL_SIZE = 8;
    /**
     * Equals STRENGTH_SIZE + ARSENAL_SIZE. The strengthening slots come first and the arsenal
     * follows.
     */
    public static final int STORE_SIZE = 11;

    /** Engravings: only the best one per source stack is merged; inheritance engravings are never merged. */
    public static final TagKey<Enchantment> ENGRAVING = TagKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "engraving"));
    public static final TagKey<Enchantment> INHERITANCE = TagKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "inheritance_engraving"));

    private static final String TAG_STORE = "SermonStore";
    private static final String TAG_VERSION = "SermonVersion";
    private static final String KEY_OWNER = "SermonOwner";
    /**
     * Same text as TAG_VERSION, but this key lives in the sword's custom data while TAG_VERSION
     * lives in the skill tag.
     */
    private static final String KEY_VERSION = "SermonVersion";
    /** Skill-tag flag: the bound sword is summoned. */
    private static final String TAG_SUMMONED = "SermonSummoned";
    /** Skill-tag game-time (ticks) the summon started, for the optional timed auto-dismiss. */
    private static final String TAG_SUMMONED_AT = "SermonSummonedAt";

    /**
     * Server-side per-entity sermon state. It is not saved, so a sermon ends with the server.
     */
    private static final Map<UUID, Sermon> ACTIVE = new HashMap<>();
    /**
     * Last game tick each entity earned strike mastery, shared across all instances.
     */
    private static final Map<UUID, Long> STRIKES = new HashMap<>();

    /**
     * A running attack or defend channel. The weapons are copies taken at press time, so edits to
     * the store do not affect a running sermon.
     */
    private static final class Sermon {
        final int mode;
        final long start;
        final List<ItemStack> weapons;
        final Map<Long, Long> hits = new HashMap<>();
        boolean flying;

        Sermon(int mode, long start, List<ItemStack> weapons) {
            this.mode = mode;
            this.start = start;
            this.weapons = weapons;
        }
    }

    private static SermonOfSwordsConfig cfg() {
        return SermonOfSwordsConfig.get();
    }

    public SermonOfSwordsSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/sermon_of_swords.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Mastery cap is at least 1 whatever the config says.
        return Math.max(1, cfg().maxMastery);
    }

    // Per-key mode navigation: TAP cycles summon -> strengthening -> attack -> defend; HOLD
    // executes attack (2) / defend (3).
    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions, so reversing from 0 gives 3 and going forward from 3
        // gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODE_COUNT);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON -> "sermon_of_swords.summon";
            case MODE_STRENGTHENING -> "sermon_of_swords.strengthening";
            case MODE_ATTACK -> "sermon_of_swords.attack";
            case MODE_DEFEND -> "sermon_of_swords.defend";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Casting costs nothing up front. Flying drains energy once per second in tickSermon
        // instead.
        return 0.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public static int tier(ManasSkillInstance instance) {
        int maxTier = 5;
        // Tier is mastery divided by masteryPerTier, clamped to 0..5. The divisor is at least 1.
        // For example, mastery 250 with 100 per tier gives tier 2.
        return Mth.clamp((int) (instance.getMastery() / Math.max(1, cfg().masteryPerTier)), 0, maxTier);
    }

    /** Strengthening slots for the mastery state. */
    public static int strengthSlots(boolean mastered) {
        // Clamped to the physical strengthening range, 0..3.
        return Mth.clamp(mastered ? cfg().strengtheningSlotsMastered : cfg().strengtheningSlots, 0, STRENGTH_SIZE);
    }

    /** Arsenal slots for the mastery state (counted from slot {@link #STRENGTH_SIZE}). */
    public static int arsenalSlots(boolean mastered) {
        // Clamped to the physical arsenal range, 0..8.
        return Mth.clamp(mastered ? cfg().arsenalSlotsMastered : cfg().arsenalSlots, 0, ARSENAL_SIZE);
    }

    // ---- pure helpers (MC/Tensura types only) ----

    /** 1.0 + sum of ADD_VALUE mainhand melee damage modifiers — works for vanilla & modded weapons. */
    public static double baseDamage(ItemStack stack) {
        // A one-element array lets the lambda accumulate into it.
        double[] sum = {1.0D};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (holder, mod) -> {
            if (holder.is(Attributes.ATTACK_DAMAGE) && mod.operation() == AttributeModifier.Operation.ADD_VALUE)
                sum[0] += mod.amount();
        });
        return sum[0];
    }

    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() instanceof SermonSwordItem) return false;
        // Needs at least some positive ADD_VALUE attack damage. The bound sword is excluded, so it
        // can never be stored or merged into itself.
        return baseDamage(stack) > 1.0D;
    }

    /** Merge enchantments across stacks: normal enchants take max level; each source adds only its best engraving. */
    public static ItemEnchantments merge(List<ItemStack> sources) {
        Map<Holder<Enchantment>, Integer> normal = new LinkedHashMap<>();
        for (ItemStack source : sources) {
            if (source.isEmpty()) continue;
            ItemEnchantments enchants = source.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            Holder<Enchantment> bestEngraving = null;
            int bestEngravingLevel = 0;
            for (var entry : enchants.entrySet()) {
                Holder<Enchantment> holder = entry.getKey();
                int level = entry.getIntValue();
                // Inheritance engravings are skipped before the engraving check, so they are never
                // picked as a source's best engraving.
                if (holder.is(INHERITANCE)) continue; // inheritance engravings never transfer
                if (holder.is(ENGRAVING)) {
                    if (level > bestEngravingLevel) {
                        bestEngraving = holder;
                        bestEngravingLevel = level;
                    }
                    continue;
                }
                // Normal enchantments keep the highest level seen on any source.
                normal.merge(holder, level, Math::max);
            }
            // Only one engraving per source reaches the merge, and across sources the highest
            // level of that engraving wins. For example, sources with engravings A3, B2 and A5
            // yield A5 and B2.
            if (bestEngraving != null) normal.merge(bestEngraving, bestEngravingLevel, Math::max);
        }
        ItemEnchantments.Mutable out = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        normal.forEach(out::set);
        return out.toImmutable();
    }

    // ---- persistence ----

    public static SimpleContainer load(ManasSkillInstance instance, HolderLookup.Provider lookup) {
        SimpleContainer container = new SimpleContainer(STORE_SIZE);
        // 10 is the NBT compound type id, so entries of any other type are not returned.
        ListTag list = instance.getOrCreateTag().getList(TAG_STORE, 10);
        for (Tag tag : list) {
            CompoundTag entry = (CompoundTag) tag;
            // Slots are stored as bytes. Entries outside 0..STORE_SIZE-1 are ignored and that slot
            // stays empty.
            int slot = entry.getByte("Slot");
            if (slot >= 0 && slot < STORE_SIZE)
                container.setItem(slot, ItemStack.parseOptional(lookup, entry.getCompound("Item")));
        }
        return container;
    }

    public static void save(ManasSkillInstance instance, SimpleContainer container, HolderLookup.Provider lookup, @Nullable LivingEntity syncTo) {
        ListTag list = new ListTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Empty slots are not written, and load() leaves unlisted slots empty.
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            entry.put("Item", stack.save(lookup));
            list.add(entry);
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.put(TAG_STORE, list);
        // bump the version so the summoned sword re-merges to the edited strengthening container
        tag.putInt(TAG_VERSION, tag.getInt(TAG_VERSION) + 1);
        instance.markDirty();
        if (syncTo != null) SkillAPI.getSkillsFrom(syncTo).markDirty();
    }

    /** Up to N weapon stacks from a container range, copied (so live storage is never mutated). */
    private static List<ItemStack> slice(SimpleContainer container, int from, int count) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemStack stack = container.getItem(from + i);
            // Non-weapons are skipped, so the list can be shorter than count.
            if (isWeapon(stack)) out.add(stack.copy());
        }
        return out;
    }

    // ---- bound sword ----

    /**
     * Whether {@code stack} is a sword bound to {@code player} while this skill sits in one of
     * the player's slots.
     */
    public static boolean isOwnedBound(Player player, ItemStack stack) {
        if (!(stack.getItem() instanceof SermonSwordItem)) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null
                && data.copyTag().hasUUID(KEY_OWNER)
                && player.getUUID().equals(data.copyTag().getUUID(KEY_OWNER))
                && UniqueSkills.SERMON_OF_SWORDS.get().isInSlot(player);
    }

    /** Forge a fresh bound sword of the given tier with the player's current strengthening merged on. */
    private static ItemStack makeSword(Player player, ManasSkillInstance instance, int tier) {
        ItemStack sword = new ItemStack(NightmareTools.SERMON_SWORDS.get(tier).get());
        // The owner must be written before strengthen() adds its version key to the same custom
        // data.
        CustomData.update(DataComponents.CUSTOM_DATA, sword, tag -> tag.putUUID(KEY_OWNER, player.getUUID()));
        strengthen(player, instance, sword);
        return sword;
    }

    /**
     * Re-apply strengthening to the bound sword by mutating the same stack. Tags the version so
     * the sync loop can detect changes.
     */
    private static void strengthen(Player player, ManasSkillInstance instance, ItemStack sword) {
        boolean mastered = instance.isMastered(player);
        SimpleContainer store = load(instance, player.registryAccess());
        // Only the strengthening slots unlocked by the current mastery state feed the merge.
        sword.set(DataComponents.ENCHANTMENTS, merge(slice(store, 0, strengthSlots(mastered))));
        // Encodes the store version and the mastery state in one int: version * 2, plus 1 when
        // mastered. For example, store version 3 gives 7 when mastered and 6 when not, so gaining
        // mastery alone also triggers a re-strengthen. This must stay in step with the comparison
        // in manageSword.
        int version = instance.getOrCreateTag().getInt(TAG_VERSION) * 2 + (mastered ? 1 : 0);
        CustomData.update(DataComponents.CUSTOM_DATA, sword, tag -> tag.putInt(KEY_VERSION, version));
    }

    private static int swordVersion(ItemStack sword) {
        CustomData data = sword.get(DataComponents.CUSTOM_DATA);
        return data == null ? -1 : data.copyTag().getInt(KEY_VERSION);
    }

    /** Move a stack into the first free inventory slot after slot 0, or drop it. */
    private static void relocate(Player player, Inventory inventory, ItemStack stack) {
        // Starts at 1 because slot 0 is reserved for the bound sword.
        for (int i = 1; i < inventory.items.size(); i++) {
            if (inventory.items.get(i).isEmpty()) {
                inventory.items.set(i, stack);
                return;
            }
        }
        player.drop(stack, false);
    }

    /** Remove every bound sword from the inventory (main items, offhand, armor). */
    private static void purge(Inventory inventory, boolean keepSlotZero) {
        // keepSlotZero spares the freshly placed sword in slot 0 and removes any other bound
        // sword.
        for (int i = keepSlotZero ? 1 : 0; i < inventory.items.size(); i++) {
            if (inventory.items.get(i).getItem() instanceof SermonSwordItem) inventory.items.set(i, ItemStack.EMPTY);
        }
        for (int i = 0; i < inventory.offhand.size(); i++) {
            if (inventory.offhand.get(i).getItem() instanceof SermonSwordItem) inventory.offhand.set(i, ItemStack.EMPTY);
        }
        for (int i = 0; i < inventory.armor.size(); i++) {
            if (inventory.armor.get(i).getItem() instanceof SermonSwordItem) inventory.armor.set(i, ItemStack.EMPTY);
        }
    }

    // ---- summon ----

    public static boolean isSummoned(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SUMMONED);
    }

    /** Sets the summoned flag + the summon timestamp together (so the timed dismiss can see when). */
    private static void setSummoned(ManasSkillInstance instance, @Nullable LivingEntity syncTo, boolean summoned, long gameTime) {
        CompoundTag tag = instance.getOrCreateTag();
        if (summoned) {
            tag.putBoolean(TAG_SUMMONED, true);
            tag.putLong(TAG_SUMMONED_AT, gameTime);
        } else {
            tag.remove(TAG_SUMMONED);
            tag.remove(TAG_SUMMONED_AT);
        }
        instance.markDirty();
        if (syncTo != null) SkillAPI.getSkillsFrom(syncTo).markDirty();
    }

    /** True once the timed dismiss ({@code summonDuration} seconds) has elapsed; {@code <= 0} = never. */
    private static boolean summonExpired(ManasSkillInstance instance, long gameTime) {
        int dur = cfg().summonDuration;
        // Seconds are converted to ticks, and the long math keeps large values from overflowing.
        // For example, 30 seconds gives 600 ticks.
        return dur > 0 && gameTime - instance.getOrCreateTag().getLong(TAG_SUMMONED_AT) >= dur * 20L;
    }

    /**
     * Toggle the bound sword: dismiss if out (strip + clean purge), otherwise summon into slot 0.
     * Mastery is irrelevant here. Summoning is gated only by this skill's own cooldown (mode 0);
     * while on cooldown it skips silently. A successful summon stamps the timestamp, grants
     * mastery (scaled by {@code summonMasteryPoints}) and starts the cooldown.
     */
    private void summon(ServerPlayer player, ManasSkillInstance instance) {
        long now = player.level().getGameTime();
        // Dismissal is checked before the cooldown, so banishing always works.
        if (isSummoned(instance)) {
            setSummoned(instance, player, false, now);
            purge(player.getInventory(), false);
            player.displayClientMessage(Component.translatable("trnightmare.sermon_of_swords.dismissed").withStyle(ChatFormatting.GRAY), true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 1.0F, 1.4F);
            return;
        }
        // cooldown gate AFTER the dismiss branch, so it only throttles summoning, not banishing
        if (instance.onCoolDown(MODE_SUMMON) && !instance.canIgnoreCoolDown(player, MODE_SUMMON)) return;

        setSummoned(instance, player, true, now);
        Inventory inventory = player.getInventory();
        ItemStack current = inventory.items.get(0);
        int tier = tier(instance);
        // a foreign item in slot 0 is relocated into the inventory first
        if (!current.isEmpty() && !(current.getItem() instanceof SermonSwordItem)) {
            inventory.items.set(0, ItemStack.EMPTY);
            relocate(player, inventory, current);
        }
        // always forge a fresh sword at the current tier; any other bound swords are purged
        ItemStack sword = makeSword(player, instance, tier);
        inventory.items.set(0, sword);
        // Runs after slot 0 is set, so duplicates elsewhere, including in the offhand and armor,
        // are removed.
        purge(inventory, true);
        inventory.selected = 0;
        // The server-side selected slot does not reach the client by itself. This packet moves the
        // client's hotbar to slot 0 as well.
        player.connection.send(new ClientboundSetCarriedItemPacket(0));
        player.inventoryMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable("trnightmare.sermon_of_swords.summoned", sword.getHoverName()).withStyle(ChatFormatting.AQUA), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 1.1F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.8F, 1.3F);

        // mastery scaled by the default mastery increment of mode 0
        SermonOfSwordsConfig cfg = cfg();
        if (cfg.summonMasteryPoints > 0.0D) {
            addMasteryPoint(instance, player, cfg.summonMasteryPoints * getDefaultMasteryIncrement(instance, player, MODE_SUMMON));
        }
        // Negative config values are treated as no cooldown.
        instance.setCoolDown(Math.max(0, cfg.summonCooldown), MODE_SUMMON);
        instance.markDirty();
    }

    /**
     * Keeps the bound sword in slot 0 while the skill is in a slot, the owner is alive and the
     * summon is set and not expired: re-forges when slot 0 doesn't hold the owner's sword of the
     * current tier, and re-strengthens the same stack on version changes. Otherwise the summon is
     * cleared and every bound sword purged.
     */
    private void manageSword(Player player, ManasSkillInstance instance) {
        Inventory inventory = player.getInventory();
        // the timed auto-dismiss just flips the flag off — the sweep below then handles the purge
        if (isInSlot(player) && player.isAlive() && isSummoned(instance) && summonExpired(instance, player.level().getGameTime())) {
            // The timestamp is irrelevant when clearing, because setSummoned removes it.
            setSummoned(instance, player, false, 0L);
            player.displayClientMessage(Component.translatable("trnightmare.sermon_of_swords.dismissed").withStyle(ChatFormatting.GRAY), true);
        }
        // active only while the skill is in a slot + owner alive + summon flag set + timer not expired
        boolean active = isInSlot(player) && player.isAlive() && isSummoned(instance) && !summonExpired(instance, player.level().getGameTime());
        if (!active) {
            if (isSummoned(instance)) setSummoned(instance, player, false, 0L);
            purge(inventory, false);
            return;
        }
        int tier = tier(instance);
        ItemStack hotbar = inventory.items.get(0);
        // The pattern variable is only read when the stack is a SermonSwordItem, because the ||
        // short-circuits otherwise. The sword is re-forged when slot 0 is not the owner's bound
        // sword, or when its tier differs in either direction.
        if (!(hotbar.getItem() instanceof SermonSwordItem tensura && SermonOfSwordsSkill.isOwnedBound(player, hotbar)) || tensura.index() != tier) {
            // relocate any foreign item and forge the current tier sword
            if (!hotbar.isEmpty() && !(hotbar.getItem() instanceof SermonSwordItem)) {
                inventory.items.set(0, ItemStack.EMPTY);
                relocate(player, inventory, hotbar);
            }
            ItemStack sword = makeSword(player, instance, tier);
            // The reforge message only plays on a tier increase. A tier drop or an ownership
            // mismatch re-forges silently.
            if (hotbar.getItem() instanceof SermonSwordItem old && old.index() < tier) {
                player.displayClientMessage(Component.translatable("trnightmare.sermon_of_swords.reforged", sword.getHoverName()).withStyle(ChatFormatting.AQUA), false);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.8F, 1.2F);
            }
            inventory.items.set(0, sword);
        } else if (swordVersion(hotbar) != instance.getOrCreateTag().getInt(TAG_VERSION) * 2 + (instance.isMastered(player) ? 1 : 0)) {
            strengthen(player, instance, hotbar);
        }
        // Runs after slot 0 is settled, so only stray copies elsewhere are removed.
        purge(inventory, true);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The sword upkeep runs every 5 ticks, while the sermon tick runs every tick.
        if (entity instanceof Player player && entity.tickCount % 5 == 0) manageSword(player, instance);
        tickSermon(level, entity, instance);
    }

    // ---- input ----

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int selectedMode) {
        if (entity.level().isClientSide()) return;
        if (selectedMode == MODE_SUMMON) {
            if (entity instanceof ServerPlayer player) summon(player, instance);
            return;
        }
        if (selectedMode == MODE_STRENGTHENING) {
            if (entity instanceof ServerPlayer player) openMenu(player, instance);
            return;
        }
        if (selectedMode != MODE_ATTACK && selectedMode != MODE_DEFEND) return;
        // Only one sermon per entity. Pressing again while one runs does nothing.
        if (ACTIVE.containsKey(entity.getUUID())) return;
        if (instance.onCoolDown(selectedMode) && !instance.canIgnoreCoolDown(entity, selectedMode)) return;
        if (!instance.isMastered(entity)) {
            fail(entity, "trnightmare.sermon_of_swords.unmastered");
            return;
        }
        if (!instance.isToggled()) {
            fail(entity, "trnightmare.sermon_of_swords.untoggled");
            return;
        }
        // Starts at STRENGTH_SIZE (3). The mastered arsenal size applies because mastery was
        // checked above.
        List<ItemStack> weapons = slice(load(instance, entity.registryAccess()), 3, arsenalSlots(true));
        if (weapons.isEmpty()) {
            fail(entity, "trnightmare.sermon_of_swords.empty");
            return;
        }
        // The windup and the orbit phase are both measured from this press tick.
        Sermon sermon = new Sermon(selectedMode, entity.level().getGameTime(), weapons);
        ACTIVE.put(entity.getUUID(), sermon);
        sync(entity, sermon);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    /** Keeps attack (2) / defend (3) held; the channel itself runs in {@link #tickSermon}. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdTick, int selectedMode) {
        // Holding keeps the key active only for attack and defend. Summon and menu act on the
        // press alone.
        return selectedMode == MODE_ATTACK || selectedMode == MODE_DEFEND;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int holdTick, int keyNumber, int selectedMode) {
        if (!entity.level().isClientSide() && (selectedMode == MODE_ATTACK || selectedMode == MODE_DEFEND)) end(entity, instance, true);
    }

    private static void fail(LivingEntity entity, String key) {
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // ---- menu ----

    private static void openMenu(ServerPlayer player, ManasSkillInstance instance) {
        boolean strengthenMastered = instance.isMastered(player);
        SimpleContainer store = load(instance, player.registryAccess());
        // The mastered flag is also written to the client buffer, so the client menu can size its
        // slots the same way.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (id, inventory, p) -> new SermonMenu(id, inventory, store, strengthenMastered, instance),
                Component.translatable("trnightmare.sermon_of_swords.menu")),
                buf -> buf.writeBoolean(strengthenMastered));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // ---- flight formations ----

    /** Body-relative formation position for weapon {@code index} of {@code count} at {@code tickOffset}. */
    public static Vec3 orbit(int index, int count, float tickOffset, int mode) {
        // 6.2831855F is 2π as a float. It spaces the weapons evenly, so 4 weapons sit 90 degrees
        // apart.
        double angle = index * (double) (6.2831855F / Math.max(1, count));
        if (mode == MODE_DEFEND) {
            // comet: small tight whirl
            double a = tickOffset * 0.06D + angle;
            // Defend keeps a fixed 1.3-block radius around the body and turns slowly, at 0.06 rad
            // per tick.
            return new Vec3(Math.cos(a) * 1.3D, 1.0D + 0.08D * Math.sin(tickOffset * 0.08D + index), Math.sin(a) * 1.3D);
        }
        // swarm: a wider, faster ring around the body
        double radius = cfg().attackRadius;
        // Attack turns at 0.25 rad per tick at the configured radius, with a vertical bob that is
        // phase-shifted per index.
        double a = tickOffset * 0.25D + angle;
        return new Vec3(Math.cos(a) * radius,
                1.0D + 0.3D * Math.sin(tickOffset * 0.12D + index * 1.7D),
                Math.sin(a) * radius);
    }

    // ---- server sermon task chain ----

    private void tickSermon(ServerLevel level, LivingEntity entity, ManasSkillInstance instance) {
        Sermon sermon = ACTIVE.get(entity.getUUID());
        if (sermon == null) return;
        SermonOfSwordsConfig cfg = cfg();
        long now = level.getGameTime();
        // Losing the skill, the toggle or life ends the sermon without a volley.
        if (!entity.isAlive() || !instance.isToggled() || !isInSlot(entity)) {
            end(entity, instance, false);
            return;
        }
        if (!sermon.flying) {
            // windup, then fly
            if (now - sermon.start >= Math.max(1, cfg.sermonWindupTicks)) {
                sermon.flying = true;
                sync(entity, sermon);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 1.2F, 1.2F);
            }
            return;
        }
        long age = now - sermon.start;
        // drain energy once per second while flying, end on exhaustion
        if (age % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, 0.0D, cfg.sermonDrainPerSecond)) {
            end(entity, instance, false);
            return;
        }
        // Resends the state every 2 seconds while flying.
        if (age % 40 == 0) sync(entity, sermon);
        // Defend does no sweeping here. It only changes damage in onTakenDamage and
        // onDamageEntity.
        if (sermon.mode != MODE_ATTACK) return; // defense is passive here (damage mods in the damage hooks)

        // swarm attack: per-weapon swept melee against entities in the formation's travel path
        int count = sermon.weapons.size();
        Vec3 pos = entity.position();
        for (int i = 0; i < count; i++) {
            Vec3 offset = orbit(i, count, age, MODE_ATTACK);
            // The box spans from last tick's position to this tick's, so a fast ring still catches
            // targets it passed between ticks.
            Vec3 before = pos.add(orbit(i, count, age - 1.0F, MODE_ATTACK));
            // The inflate is at least 0.1, so a zero or negative config still has a hit volume.
            AABB swept = new AABB(before, pos.add(offset)).inflate(Math.max(0.1D, cfg.attackHitRadius));
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, swept,
                    e -> e != entity && e.isAlive() && !e.isSpectator() && !entity.isAlliedTo(e)
                            && !(e instanceof Player p && p.getAbilities().instabuild)
                            && !(e instanceof OwnableEntity ownable && entity.getUUID().equals(ownable.getOwnerUUID())));
            for (LivingEntity target : targets) {
                // Packs the weapon index into the high 32 bits and the entity id into the low 32,
                // so each weapon has its own hit timer per target. The mask stops a negative id
                // from sign-extending over the index. For example, weapon 2 and id 5 give
                // 0x0000000200000005.
                long key = ((long) i << 32) | (target.getId() & 0xFFFFFFFFL);
                Long last = sermon.hits.get(key);
                // Each weapon hits the same target at most once per attackHitTicks.
                if (last != null && now - last < cfg.attackHitTicks) continue;
                sermon.hits.put(key, now);
                DamageSource source = entity instanceof Player player
                        ? level.damageSources().playerAttack(player) : level.damageSources().mobAttack(entity);
                // Clears the hurt cooldown so several weapons can land in the same tick. Repeat
                // hits are throttled by sermon.hits instead.
                target.invulnerableTime = 0;
                if (target.hurt(source, (float) baseDamage(sermon.weapons.get(i)))) {
                    level.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6F, 1.4F);
                }
            }
        }
    }

    /**
     * Ends the sermon. On HOLD release while flying in attack mode, every weapon is flung at the
     * look target; if the weapons were flying, attack and defend go on cooldown.
     */
    private static void end(LivingEntity entity, ManasSkillInstance instance, boolean released) {
        // Removing first makes a second call, such as release after a death-triggered end, return
        // at once.
        Sermon sermon = ACTIVE.remove(entity.getUUID());
        if (sermon == null) return;
        // Sends the empty state (mode 0, not flying, no weapons) to the user and its trackers.
        NightmareNetwork.sendToAllTrackingAndSelf(new SermonStatePacket(entity.getId(), MODE_SUMMON, false, 0L, List.of()), entity);

        if (released && sermon.flying && sermon.mode == MODE_ATTACK && entity.isAlive() && entity.level() instanceof ServerLevel level) {
            volley(level, entity, instance, sermon);
        }
        // Releasing during windup ends the sermon without a cooldown. Only a sermon that actually
        // flew puts attack and defend on cooldown.
        if (sermon.flying) {
            int cd = Math.max(0, cfg().sermonCooldown);
            instance.setCoolDown(cd, MODE_ATTACK);
            instance.setCoolDown(cd, MODE_DEFEND);
            instance.markDirty();
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 1.4F);
        }
    }

    /** What the user is looking at: first eligible LivingEntity on the crosshair ray, else the ray end. */
    private static Vec3 aimPoint(LivingEntity entity, double range) {
        Vec3 start = entity.getEyePosition();
        Vec3 end = start.add(entity.getLookAngle().scale(range));
        BlockHitResult blockHit = entity.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 endPoint = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
        // The box covers the whole ray, padded by one block, for the entity search.
        AABB box = entity.getBoundingBox().expandTowards(endPoint.subtract(start)).inflate(1.0D);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(entity, start, endPoint, box,
                e -> e instanceof LivingEntity && e != entity && e.isAlive() && !e.isSpectator() && !entity.isAlliedTo(e)
                        && !(e instanceof Player p && p.getAbilities().instabuild)
                        && !(e instanceof OwnableEntity ownable && entity.getUUID().equals(ownable.getOwnerUUID())),
                start.distanceToSqr(endPoint));
        // Aims at the centre of the hit entity's box rather than the ray contact point.
        return entityHit != null ? entityHit.getEntity().getBoundingBox().getCenter() : endPoint;
    }

    private static void volley(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, Sermon sermon) {
        SermonOfSwordsConfig cfg = cfg();
        int count = sermon.weapons.size();
        if (count == 0) return;
        // Uses the same elapsed-tick offset as tickSermon, so projectiles spawn where the ring
        // last was.
        float offset = level.getGameTime() - sermon.start;
        Vec3 target = aimPoint(entity, Math.max(4.0D, cfg.volleyRange));
        Vec3 pos = entity.position();
        for (int i = 0; i < count; i++) {
            ItemStack template = sermon.weapons.get(i);
            Vec3 spawn = pos.add(orbit(i, count, offset, MODE_ATTACK));
            Vec3 dir = target.subtract(spawn);
            // When the aim point is the spawn point, the direction falls back to the look vector
            // instead of shooting a zero vector.
            if (dir.lengthSqr() < 1.0E-4D) dir = entity.getLookAngle();
            NightmareFlyingWeaponProjectile weapon = NightmareFlyingWeaponProjectile.create(
                    level, entity, template, (float) (baseDamage(template) * Math.max(0.0D, cfg.volleyDamageMultiplier)));
            weapon.setSkill(instance);
            // pure momentum damage; no Tensura element / elemental extras
            weapon.setElement(null);
            weapon.setElementalAttack(false);
            weapon.setLife(Math.max(1, cfg.volleyLifeTicks));
            weapon.setIgnoreInvulnerabilityOnHit(true);
            weapon.setPos(spawn.x, spawn.y, spawn.z);
            weapon.shoot(dir.x, dir.y, dir.z, (float) Math.max(0.1D, cfg.volleySpeed), 0.0F);
            level.addFreshEntity(weapon);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.4F, 0.8F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    private static void sync(LivingEntity entity, Sermon sermon) {
        NightmareNetwork.sendToAllTrackingAndSelf(new SermonStatePacket(entity.getId(), sermon.mode, sermon.flying, sermon.start, sermon.weapons), entity);
    }

    @Nullable
    private static Sermon flying(LivingEntity entity) {
        Sermon sermon = ACTIVE.get(entity.getUUID());
        return sermon != null && sermon.flying ? sermon : null;
    }

    // ---- damage mods ----

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        Sermon sermon = flying(entity);
        if (sermon != null) {
            // Attack raises damage taken by attackDamageTaken, and defend lowers it by
            // defendDamageReduction. The result is floored at 0, so a reduction of 0.4 leaves 60%.
            double multiplier = sermon.mode == MODE_ATTACK
                    ? 1.0D + cfg().attackDamageTaken
                    : 1.0D - cfg().defendDamageReduction;
            amount.set((float) (amount.get() * Math.max(0.0D, multiplier)));
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        Sermon sermon = flying(entity);
        if (sermon != null && sermon.mode == MODE_DEFEND) {
            // Defend also weakens the user's own hits. For example, a penalty of 0.25 leaves 75%,
            // and penalties of 1 or more give 0.
            amount.set((float) (amount.get() * Math.max(0.0D, 1.0D - cfg().defendDamagePenalty)));
        }
        // mastery on direct hits with the bound sword, rate-limited by strikeMasteryTicks
        if (entity instanceof Player player && source.getDirectEntity() == entity
                && isOwnedBound(player, player.getMainHandItem()) && !instance.isMastered(entity)) {
            long now = entity.level().getGameTime();
            Long last = STRIKES.get(entity.getUUID());
            if (last == null || now - last >= cfg().strikeMasteryTicks) {
                STRIKES.put(entity.getUUID(), now);
                addMasteryPoint(instance, entity);
            }
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        // Ends without a volley and without a cooldown-free path being relevant, since the skill
        // is being removed.
        end(entity, instance, false);
        STRIKES.remove(entity.getUUID());
        instance.getOrCreateTag().remove(TAG_SUMMONED);
        instance.getOrCreateTag().remove(TAG_SUMMONED_AT);
        if (entity instanceof Player player) {
            // purge bound swords, hand the stored items back (or drop them) and clear the container
            purge(player.getInventory(), false);
            SimpleContainer store = load(instance, player.registryAccess());
            for (int i = 0; i < store.getContainerSize(); i++) {
                // Each stored item goes to the inventory, or is dropped if it does not fit, before
                // the store tag is cleared.
                ItemStack stack = store.removeItemNoUpdate(i);
                if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
            }
            // Removed only after every item has been handed back from the loaded copy.
            instance.getOrCreateTag().remove(TAG_STORE);
        }
    }
}
