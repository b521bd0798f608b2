// Stand-in for Minecraft's Item: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    final Map<DataComponentType<?>, Object> components;
    public static final Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize, maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final FoodProperties food;
    private final ItemAttributeModifiers attributes;
    private final Item craftingRemainingItem;

    public Item(Properties p) {
        // A damageable item is forced to stack to one here, even if stacksTo came after
        // durability, whereas Minecraft throws when an item has durability and stacks above one.
        components = new HashMap<>(p.components); maxStackSize = p.maxDamage > 0 ? 1 : p.maxStackSize; maxDamage = p.maxDamage;
        rarity = p.rarity; fireResistant = p.fireResistant; food = p.food; attributes = p.attributes; craftingRemainingItem = p.craftingRemainingItem;
    }
    public Item asItem() { return this; }
    /**
     * Reach is a fixed 5 blocks here, where Minecraft uses the player's block interaction range
     * attribute.
     */
    protected static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(Level level, Player player, net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition(), end = eye.add(player.getLookAngle().scale(5.0));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }
    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }
    public static Item byId(int id) { Item i = BuiltInRegistries.ITEM.byId(id); return i != null ? i : Items.AIR; }
    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.getResourceKey(this).flatMap(BuiltInRegistries.ITEM::getHolder).orElseGet(() -> new net.minecraft.core.Holder.Reference<>(null, this));
    }
    public net.minecraft.core.component.DataComponentMap components() { return new net.minecraft.core.component.DataComponentMap.Simple(components); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    /**
     * The stack is ignored, so a max stack size component set on it has no effect here, unlike
     * Minecraft.
     */
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }
    public int getMaxDamage(ItemStack stack) { return maxDamage; }
    public boolean canBeDepleted() { return maxDamage > 0; }
    public Rarity getRarity(ItemStack stack) { return rarity; }
    public boolean isFireResistant() { return fireResistant; }
    /**
     * Returns the item's food whatever the stack holds, unlike NeoForge, whose default reads the
     * stack's food component.
     */
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return food; }
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return attributes; }
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) { return getDefaultAttributeModifiers(); }
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem); }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Eating starts even when the player isn't hungry, whereas Minecraft checks canEat first
        // and fails the use if the player can't eat.
        if (food != null) { player.startUsingItem(hand); return InteractionResultHolder.consume(stack); }
        return InteractionResultHolder.pass(stack);
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return food != null ? entity.eat(level, stack, food) : stack; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {}
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return food != null ? food.eatDurationTicks() : 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return food != null ? UseAnim.EAT : UseAnim.NONE; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    /**
     * Fixed at 1 here and false below, where Minecraft reads the stack's tool component for mining
     * speed and correct-tool checks.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1f; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) { return 0f; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    public int getEnchantmentLevel(ItemStack stack, net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> e) { return stack.getEnchantments().getLevel(e); }
    public boolean isEnchantable(ItemStack stack) { return getMaxStackSize(stack) == 1 && canBeDepleted(); }
    public int getEnchantmentValue() { return 0; }
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    public int getBarWidth(ItemStack stack) { return Math.round(13f - stack.getDamageValue() * 13f / Math.max(1, stack.getMaxDamage())); }
    /**
     * Always green here, whereas Minecraft shifts the bar's hue from green toward red as damage
     * grows.
     */
    public int getBarColor(ItemStack stack) { return 0x00FF00; }
    public boolean canFitInsideContainerItems() { return true; }
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }
    public boolean hasCustomEntity(ItemStack stack) { return false; }
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity, InteractionHand hand) { return false; }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }
    public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? super.toString() : id.toString(); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        int maxStackSize = 64, maxDamage; Rarity rarity = Rarity.COMMON; boolean fireResistant; FoodProperties food;
        ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY; Item craftingRemainingItem;
        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
        public Properties defaultDurability(int d) { return maxDamage == 0 ? durability(d) : this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties food(FoodProperties f) { food = f; components.put(net.minecraft.core.component.DataComponents.FOOD, f); return this; }
        public Properties attributes(ItemAttributeModifiers a) { attributes = a; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = of((HolderLookup.Provider) null);
        HolderLookup.Provider registries();
        default float tickRate() { return 20f; }
        static TooltipContext of(HolderLookup.Provider registries) { return () -> registries; }
        static TooltipContext of(Level level) { return level == null ? EMPTY : of(level.registryAccess()); }
    }
}
