package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;

/**
 * Blood-made weapon. One class, four Kinds; instances are made through
 * {@link #forge}.
 *
 * Wielding is self-freeing: each weapon is tagged with its owner and the owner's
 * forging counter at creation, and on the server it vanishes from any inventory
 * whose holder isn't the owner or whose counter has moved on. Dropped copies are
 * discarded. Weapons are unbreakable.
 */
public class BloodWeaponItem extends SwordItem {

    private static final String TAG_OWNER = "BloodArmoryOwner";
    private static final String TAG_FORGING = "BloodArmoryForging";
    /** Persistent-data counter of the owner's blood forgings; every forge bumps it,
     *  making previously forged copies stale. */
    public static final String OWNER_FORGING = "trnightmare_blood_armory_forging";

    private static final ResourceLocation REACH_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "blood_weapon_reach");

    /**
     * damage and speed are totals. reach is added to interaction range.
     */
    public enum Kind {
        SCYTHE(90.0, 1.10, 2.0),
        SPEAR(85.0, 1.30, 3.0),
        DAGGERS(55.0, 2.60, 0.0),
        GREATSWORD(125.0, 0.85, 0.5);

        public final double damage;
        public final double speed;
        public final double reach;

        Kind(double damage, double speed, double reach) {
            this.damage = damage;
            this.speed = speed;
            this.reach = reach;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Kind kind;

    public BloodWeaponItem(Kind kind) {
        // Unbreakable(false) keeps the item from wearing down and hides the unbreakable tooltip
        // line.
        super(NightmareToolTiers.DIVINE_TOOLS, new Item.Properties().stacksTo(1)
                .rarity(Rarity.EPIC).component(DataComponents.UNBREAKABLE, new Unbreakable(false))
                .attributes(attributes(kind)));
        this.kind = kind;
    }

    private static ItemAttributeModifiers attributes(Kind kind) {
        // Offsets from the player's base damage of 1 and speed of 4. For example, SCYTHE's 90
        // becomes +89 and its 1.10 speed becomes -2.9.
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, kind.damage - 1.0D,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, kind.speed - 4.0D,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
        // DAGGERS has reach 0, so it gets no range modifier.
        if (kind.reach > 0) {
            builder.add(Attributes.ENTITY_INTERACTION_RANGE,
                    new AttributeModifier(REACH_ID, kind.reach, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
        return builder.build();
    }

    public Kind kind() {
        return kind;
    }

    /** Bumps the owner's forging counter and hands back a new bound instance,
     *  which makes any previously forged copy stale. */
    public static ItemStack forge(Item item, LivingEntity owner) {
        CompoundTag persistent = owner.getPersistentData();
        // A missing counter reads as 0, so the first forge stamps 1. The counter is bumped before
        // the stack exists, so every earlier copy stops matching at once.
        long forging = persistent.getLong(OWNER_FORGING) + 1;
        persistent.putLong(OWNER_FORGING, forging);
        ItemStack stack = new ItemStack(item);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID(TAG_OWNER, owner.getUUID());
            tag.putLong(TAG_FORGING, forging);
        });
        return stack;
    }

    /** True when the stack is a blood weapon owned by {@code entity} and from its
     *  latest forging. */
    public static boolean isWieldedBy(ItemStack stack, Entity entity) {
        if (!(stack.getItem() instanceof BloodWeaponItem)) {
            return false;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Both the owner UUID and the forging number must match. A stack with no owner tag fails
        // on hasUUID.
        return tag.hasUUID(TAG_OWNER) && tag.getUUID(TAG_OWNER).equals(entity.getUUID())
                && tag.getLong(TAG_FORGING) == entity.getPersistentData().getLong(OWNER_FORGING);
    }

    /** Blood-drain damage attributed to {@code player}. */
    public static DamageSource bloodSource(Player player) {
        return TensuraDamageTypes.getEntityDamageSource(player.level(), TensuraDamageTypes.BLOOD_DRAIN, player);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs in whichever inventory ticks the stack, including the owner's own once a newer
        // forging exists. A count of 0 empties the stack in place.
        if (!level.isClientSide() && !isWieldedBy(stack, entity)) {
            // Copies held by anyone but the owner, or from an older forging, vanish.
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Strays on the ground melt.
        if (!entity.level().isClientSide()) {
            // On the server the dropped entity is removed. Returning true skips the item entity's
            // normal update on both sides.
            entity.discard();
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.blood_weapon.blood")
                .withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.trnightmare.blood_" + kind.id() + ".desc")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.blood_weapon.bound")
                .withStyle(ChatFormatting.DARK_RED));
    }
}
