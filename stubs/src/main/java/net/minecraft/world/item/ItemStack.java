// Stand-in for Minecraft's ItemStack: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    /**
     * Damage lives in this field rather than as a component, so getComponents and
     * getComponentsPatch never carry it, unlike Minecraft, where damage is a data component.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem(); this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components);
    }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { setCount(count - n); }
    public void consume(int n, LivingEntity entity) { shrink(n); }
    public ItemStack split(int n) { int m = Math.min(n, getCount()); ItemStack r = copyWithCount(m); shrink(m); return r; }
    public ItemStack copy() { if (isEmpty()) return EMPTY; ItemStack s = new ItemStack(item, count); s.damage = damage; s.components.clear(); s.components.putAll(components); return s; }
    public ItemStack copyWithCount(int n) { if (isEmpty()) return EMPTY; ItemStack s = copy(); s.setCount(n); return s; }
    public ItemStack copyAndClear() { ItemStack s = copy(); setCount(0); return s; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    /**
     * Asks the item, so a max stack size component set on this stack is ignored, unlike Minecraft.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(this); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamaged(); }
    // components (an empty stack answers none)
    @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) { return isEmpty() ? null : (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) { T v = get(type); return v != null ? v : def; }
    public boolean has(DataComponentType<?> type) { return !isEmpty() && components.containsKey(type); }
    @SuppressWarnings("unchecked") public <T> T set(DataComponentType<? super T> type, T value) { return value == null ? (T) components.remove(type) : (T) components.put(type, value); }
    @SuppressWarnings("unchecked") public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> f) { T v = f.apply(getOrDefault(type, def)); set(type, v); return v; }
    public <T, U> T update(DataComponentType<T> type, T def, U arg, java.util.function.BiFunction<T, U, T> f) { T v = f.apply(getOrDefault(type, def), arg); set(type, v); return v; }
    public net.minecraft.core.component.DataComponentMap getComponents() { return isEmpty() ? net.minecraft.core.component.DataComponentMap.EMPTY : new net.minecraft.core.component.DataComponentMap.Simple(components); }
    public net.minecraft.core.component.DataComponentMap getComponentsPatch() {
        // Only added or changed components are listed, so a default component removed from the
        // stack is not recorded, unlike Minecraft's patch, which records removals.
        java.util.Map<DataComponentType<?>, Object> diff = new HashMap<>();
        if (!isEmpty()) for (var e : components.entrySet()) if (!Objects.equals(item.components.get(e.getKey()), e.getValue())) diff.put(e.getKey(), e.getValue());
        return new net.minecraft.core.component.DataComponentMap.Simple(diff);
    }
    public void applyComponents(net.minecraft.core.component.DataComponentMap map) { for (var e : map) components.put(e.getKey(), e.getValue()); }
    /**
     * Always true here, whereas Minecraft checks the item against the enabled feature flags.
     */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet flags) { return true; }
    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }
    /** The game's furnace burn time in ticks, of the fuels the stand-ins register; 0 for what doesn't burn. */
    public int getBurnTime(net.minecraft.world.item.crafting.RecipeType<?> type) {
        // Fuels not listed below, such as charcoal, give 0 here though Minecraft burns them.
        if (isEmpty()) return 0;
        Item i = getItem();
        if (i == Items.LAVA_BUCKET) return 20000;
        if (i == Items.COAL_BLOCK) return 16000;
        if (i == Items.BLAZE_ROD) return 2400;
        if (i == Items.COAL) return 1600;
        if (is(net.minecraft.tags.ItemTags.LOGS) || is(net.minecraft.tags.ItemTags.PLANKS) || i == Items.BOW || i == Items.CROSSBOW
            || i == Items.FISHING_ROD || i == Items.LADDER || i == Items.CHEST) return 300;
        if (i == Items.STICK || is(net.minecraft.tags.ItemTags.SAPLINGS) || is(net.minecraft.tags.ItemTags.WOOL)) return 100;
        if (i == Items.BAMBOO || i == Items.SCAFFOLDING) return 50;
        return 0;
    }
    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) { return entity.getEquipmentSlotForItem(this) == slot; }
    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }
    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) { getItem().inventoryTick(this, level, entity, slot, selected); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }
    public boolean hurtEnemy(LivingEntity target, Player attacker) { return getItem().hurtEnemy(this, target, attacker); }
    public void postHurtEnemy(LivingEntity target, Player attacker) { getItem().postHurtEnemy(this, target, attacker); }
    public void forEachModifier(EquipmentSlot slot, java.util.function.BiConsumer<Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> f) {
        getAttributeModifiers().forEach(slot, f);
    }
    private static final net.minecraft.core.RegistryAccess REG = new net.minecraft.core.RegistryAccess.Frozen() {};
    public static final com.mojang.serialization.Codec<ItemStack> OPTIONAL_CODEC = CompoundTag.CODEC.xmap(t -> parseOptional(REG, t), s -> (CompoundTag) s.saveOptional(REG));
    /**
     * CODEC and STRICT_CODEC here accept empty stacks as OPTIONAL_CODEC does, unlike Minecraft,
     * where they reject an empty stack.
     */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = OPTIONAL_CODEC, STRICT_CODEC = OPTIONAL_CODEC;
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
        net.minecraft.network.codec.StreamCodec.of((buf, s) -> buf.writeNbt(s.saveOptional(buf.registryAccess())), buf -> { CompoundTag t = buf.readNbt(); return t == null ? EMPTY : parseOptional(buf.registryAccess(), t); });
    /**
     * Accepts empty stacks, unlike Minecraft's STREAM_CODEC, which throws on one.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, java.util.List<ItemStack>> LIST_STREAM_CODEC =
        net.minecraft.network.codec.ByteBufCodecs.<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack>list().apply(OPTIONAL_STREAM_CODEC);
    // damage
    public boolean isDamageableItem() { return !isEmpty() && getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int d) { damage = Math.max(0, Math.min(d, getMaxDamage())); }
    public int getMaxDamage() { if (isEmpty()) return 0; Integer m = get(DataComponents.MAX_DAMAGE); return m != null ? m : item.getMaxDamage(this); }
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Every point of damage lands: Unbreaking is not applied and creative-mode players are not
        // spared, unlike Minecraft.
        if (!isDamageableItem() || amount <= 0) return;
        damage += amount;
        if (damage < getMaxDamage()) return;
        // broken from wear: a player's loss posts PlayerDestroyItemEvent with the stack as it was
        ItemStack original = copy();
        shrink(1); damage = 0;
        if (entity instanceof Player p) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent(p, original,
                slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : null));
    }
    // names and looks
    public Component getHoverName() { Component c = get(DataComponents.CUSTOM_NAME); return c != null ? c : getItem().getName(this); }
    public Component getDisplayName() { return getHoverName(); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    /**
     * Gives the item's rarity as is, whereas Minecraft raises an enchanted stack's rarity, common
     * and uncommon to rare and rare to epic.
     */
    public Rarity getRarity() { return getItem().getRarity(this); }
    public boolean hasFoil() { return getItem().isFoil(this); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public net.minecraft.world.food.FoodProperties getFoodProperties(LivingEntity entity) { return getItem().getFoodProperties(this, entity); }
    /** The stack's modifiers (else its item's), as ItemAttributeModifierEvent leaves them. */
    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers m = get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (m == null) m = getItem().getDefaultAttributeModifiers(this);
        return isEmpty() ? m : net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.ItemAttributeModifierEvent(this, m)).build();
    }
    // enchantments
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    public boolean isEnchantable() { return getItem().isEnchantable(this) && !isEnchanted(); }
    /** The level GetEnchantmentLevelEvent leaves in a copy of the stack's enchantments. */
    public int getEnchantmentLevel(Holder<Enchantment> e) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent(this, m, e, null)).getEnchantments().getLevel(e);
    }
    public void enchant(Holder<Enchantment> e, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments()); m.upgrade(e, level); set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }
    // comparison
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.damage == b.damage && a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    // saving
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag t = prefix instanceof CompoundTag c ? c : new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        t.putString("id", String.valueOf(id)); t.putInt("count", getCount());
        // Only damage and custom data are saved, and other components such as a custom name or
        // enchantments are lost, whereas Minecraft saves the whole component patch.
        CompoundTag comps = new CompoundTag();
        if (damage > 0) comps.putInt("minecraft:damage", damage);
        CustomData cd = get(DataComponents.CUSTOM_DATA);
        if (cd != null) comps.put("minecraft:custom_data", cd.copyTag());
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack s = new ItemStack(item, t.contains("count") ? t.getInt("count") : 1);
        CompoundTag comps = t.getCompound("components");
        s.damage = comps.getInt("minecraft:damage");
        if (comps.contains("minecraft:custom_data")) s.set(DataComponents.CUSTOM_DATA, CustomData.of(comps.getCompound("minecraft:custom_data")));
        return Optional.of(s);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) { return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY); }
    public boolean equals(Object o) { return this == o; }
    public int hashCode() { return System.identityHashCode(this); }
    public String toString() { return getCount() + " " + getItem(); }
}
