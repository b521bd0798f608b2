/*
 * Defines bound ice weapons in three kinds, each with fixed mainhand damage and speed plus a
 * knockback or reach bonus for some kinds. Stacks are meant to come from forge, which bumps a
 * counter in the owner's persistent data and writes the owner's UUID and the new counter value
 * into the stack's custom data. On every server-side inventory tick, isWieldedBy checks that pair
 * again. A stack held by anyone else, from an older forging, or never stamped (such as a plain new
 * ItemStack) is emptied. A dropped item entity of this item is discarded, and iceSource builds a
 * Water-element ice damage source for a player.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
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
 * The Frozen Armory's weapons (scythe / gauntlets / longsword). Each is bound to the wielder that forged it via a
 * per-player forging id: on any tick in the inventory of someone other than that holder, or of an older forging,
 * the stack is cleared, and a dropped copy is discarded.
 */
public class FrozenWeaponItem extends SwordItem {

    /**
     * Custom-data key for the binding owner's UUID; isWieldedBy reads it only after hasUUID
     * confirms it is present.
     */
    private static final String TAG_OWNER = "FrozenArmoryOwner";
    /**
     * Custom-data key for the forging number, which must equal the holder's current OWNER_FORGING
     * value.
     */
    private static final String TAG_FORGING = "FrozenArmoryForging";

    /** Per-player persistent counter; incremented on every forge so each forging yields a fresh id. */
    public static final String OWNER_FORGING = "trnightmare_frozen_armory_forging";

    /**
     * Each kind's damage and speed are the final mainhand values against a player's vanilla base
     * of 1.0 damage and 4.0 speed; attributes subtracts those bases so the item shows these
     * numbers.
     */
    public enum Kind {
        SCYTHE(80, 1.2),
        GAUNTLETS(80, 1.4),
        LONGSWORD(100, 1.4);

        public final double damage;
        public final double speed;

        Kind(double damage, double speed) {
            this.damage = damage;
            this.speed = speed;
        }
    }

    /**
     * Fixed modifier ids for the bonuses some kinds get, kept apart from the vanilla base damage
     * and speed ids that the main modifiers reuse.
     */
    private static final ResourceLocation KNOCKBACK_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "frozen_gauntlets_knockback");
    private static final ResourceLocation REACH_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "frozen_scythe_reach");

    private final Kind kind;

    /**
     * attributes(kind) runs as a static call inside the super arguments, before this.kind is
     * assigned. Unbreakable(false) stops durability loss and hides the unbreakable tooltip line.
     */
    public FrozenWeaponItem(Kind kind) {
        super(NightmareToolTiers.DIVINE_TOOLS, new Item.Properties()
            .stacksTo(1)
            .rarity(Rarity.EPIC)
            .component(DataComponents.UNBREAKABLE, new Unbreakable(false))
            .attributes(attributes(kind)));
        this.kind = kind;
    }

    /**
     * Worked example: LONGSWORD adds 100 - 1.0 = 99 to base damage 1.0, giving 100, and 1.4 - 4.0
     * = -2.6 to base speed 4.0, giving 1.4 attacks per second.
     */
    private static ItemAttributeModifiers attributes(Kind kind) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, kind.damage - 1.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED,
                new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, kind.speed - 4.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        // Only the gauntlets gain +2 knockback and only the scythe gains +2 interaction range; the
        // longsword gets neither.
        if (kind == Kind.GAUNTLETS) {
            builder.add(Attributes.ATTACK_KNOCKBACK,
                new AttributeModifier(KNOCKBACK_ID, 2.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        }
        if (kind == Kind.SCYTHE) {
            builder.add(Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(REACH_ID, 2.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        }
        return builder.build();
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Creates a weapon bound to {@code owner}: the owner's forge counter is bumped and stamped into the stack, so only
     * this forging is wieldable by this holder.
     */
    public static ItemStack forge(Item item, LivingEntity owner) {
        CompoundTag persistent = owner.getPersistentData();
        // A missing key reads as 0, so the first forge gives 1 and the next gives 2. Each bump
        // makes every earlier stack for this owner fail the forging match.
        long forging = persistent.getLong(OWNER_FORGING) + 1;
        persistent.putLong(OWNER_FORGING, forging);

        ItemStack stack = new ItemStack(item);
        // The owner and forging are written into the stack's custom-data component here; a stack
        // made any other way lacks them and fails isWieldedBy.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID(TAG_OWNER, owner.getUUID());
            tag.putLong(TAG_FORGING, forging);
        });
        return stack;
    }

    public static boolean isWieldedBy(ItemStack stack, Entity entity) {
        // Any item that is not a FrozenWeaponItem is never treated as wielded.
        if (!(stack.getItem() instanceof FrozenWeaponItem)) {
            return false;
        }
        // Missing custom data falls back to CustomData.EMPTY, and copyTag returns a copy, so this
        // read leaves the stack unchanged.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // hasUUID comes first so getUUID runs only on a stamped tag. The stored forging must then
        // equal the holder's current counter: a tag of 3 against a counter of 4 fails after a
        // re-forge.
        return tag.hasUUID(TAG_OWNER)
            && tag.getUUID(TAG_OWNER).equals(entity.getUUID())
            && tag.getLong(TAG_FORGING) == entity.getPersistentData().getLong(OWNER_FORGING);
    }

    /** Ice Elemental damage with the Water element, attributed to the player. */
    public static DamageSource iceSource(Player player) {
        // Builds Tensura's entity damage source of the ICE_ELEMENTAL type with the player as
        // attacker. The Water element is set only when the returned source is a
        // TensuraDamageSource.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(
            player.level(), TensuraDamageTypes.ICE_ELEMENTAL, player);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setElement(Element.WATER);
        }
        return source;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server clears the stack; a count of 0 leaves the slot empty.
        if (!level.isClientSide() && !isWieldedBy(stack, entity)) {
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped copy of a bound weapon has no legitimate holder.
        if (!entity.level().isClientSide()) {
            // Returning true below on both sides skips the default item-entity update logic, while
            // only the server actually removes the entity.
            entity.discard();
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.frozen_weapon.ice").withStyle(ChatFormatting.AQUA));
        // The description key is built from the kind name lower-cased with Locale.ROOT, so
        // LONGSWORD gives item.trnightmare.frozen_longsword.desc whatever the system locale.
        tooltip.add(Component.translatable("item.trnightmare.frozen_" + kind.name().toLowerCase(Locale.ROOT) + ".desc")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.frozen_weapon.bound").withStyle(ChatFormatting.DARK_AQUA));
    }
}
