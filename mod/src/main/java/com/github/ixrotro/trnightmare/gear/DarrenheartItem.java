package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.unique.DarrenheartSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity;
import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartForm;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;

/**
 * Darrenheart — a sword bound to the entity that forged it through the
 * {@linkplain DarrenheartSkill skill}.
 *
 * <p>A stack is only valid while its owner UUID and forging count match the owner's persistent
 * data: every new forging or {@linkplain #revoke revocation} bumps the owner's counter, so older
 * stacks stop matching and are removed on their next {@linkplain #inventoryTick inventory tick}.
 * Dropped blades are {@linkplain #onEntityItemUpdate discarded}. Holding use and releasing
 * {@linkplain #releaseUsing throws} the blade as a {@link DarrenheartEntity}.
 */
public class DarrenheartItem extends SwordItem {
    /** Stack tag holding the owner's UUID. */
    private static final String TAG_OWNER = "DarrenheartOwner";
    /** Stack tag holding the forging count the stack was made with. */
    private static final String TAG_FORGING = "DarrenheartForging";
    /** Owner's persistent-data key for the current forging count. */
    private static final String OWNER_FORGING = "trnightmare_darrenheart_forging";
    /**
     * Fixed identifier for the reach modifier, so every rebuild of the modifiers uses the same
     * one.
     */
    private static final ResourceLocation REACH_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "darrenheart_reach");
    /** Minimum draw time, in ticks, for a release to count as a throw. */
    private static final int MIN_THROW_TICKS = 5;

    public DarrenheartItem() {
        super(NightmareToolTiers.DIVINE_TOOLS, new Properties()
                .stacksTo(1)
                .rarity(Rarity.EPIC)
                .component(DataComponents.UNBREAKABLE, new Unbreakable(false)));
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        // The config is read on every call, so changed values apply to existing stacks too.
        DarrenheartConfig cfg = DarrenheartConfig.get();
        // The base values subtracted here make the held totals equal the config. Attack damage 12
        // gives a +11 modifier on the base of 1. Attack speed 1.6 gives -2.4 on the base of 4.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                                cfg.itemDamage - 1.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID,
                                cfg.itemSpeed - 4.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                // extra reach from the config
                .add(Attributes.ENTITY_INTERACTION_RANGE,
                        new AttributeModifier(REACH_ID,
                                cfg.itemReach, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /**
     * Creates a fresh blade for the owner: the owner's forging counter is bumped first, and the
     * stack records the owner's UUID and the new count, so it is the only valid one.
     */
    public static ItemStack forge(LivingEntity owner) {
        // A missing counter reads as 0, so the first forging is 1.
        CompoundTag data = owner.getPersistentData();
        long forging = data.getLong(OWNER_FORGING) + 1;
        // The counter is bumped before the stack exists, so every earlier blade stops matching.
        data.putLong(OWNER_FORGING, forging);
        ItemStack stack = new ItemStack(NightmareTools.DARRENHEART.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID(TAG_OWNER, owner.getUUID());
            tag.putLong(TAG_FORGING, forging);
        });
        return stack;
    }

    /**
     * True when the stack is a Darrenheart owned by this entity and made with its current forging
     * count.
     */
    public static boolean isWieldedBy(ItemStack stack, Entity entity) {
        if (!(stack.getItem() instanceof DarrenheartItem)) return false;
        // A stack without custom data yields an empty tag, which has no owner UUID and so never
        // matches.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing count reads as 0 on both sides. The UUID check must pass first.
        return tag.hasUUID(TAG_OWNER)
                && tag.getUUID(TAG_OWNER).equals(entity.getUUID())
                && tag.getLong(TAG_FORGING) == entity.getPersistentData().getLong(OWNER_FORGING);
    }

    /** True when the entity carries its valid Darrenheart: for players anywhere in the main
     *  inventory or the offhand, for other entities in either hand. */
    public static boolean carries(LivingEntity entity) {
        if (entity instanceof Player player) {
            // These are the main inventory slots, which include the selected hotbar slot. Armor is
            // not searched, and the offhand is checked separately.
            for (ItemStack stack : player.getInventory().items) {
                if (isWieldedBy(stack, player)) return true;
            }
            return isWieldedBy(player.getOffhandItem(), player);
        }
        return isWieldedBy(entity.getMainHandItem(), entity)
                || isWieldedBy(entity.getOffhandItem(), entity);
    }

    /**
     * Revokes the owner's blade: the forging counter is bumped so no existing stack matches any
     * more, and for players every Darrenheart in the inventory is removed.
     */
    public static void revoke(LivingEntity owner) {
        CompoundTag data = owner.getPersistentData();
        // This bump makes every existing stack stale, whether or not it is found and removed
        // below.
        data.putLong(OWNER_FORGING, data.getLong(OWNER_FORGING) + 1);
        if (owner instanceof Player player) {
            // A count of -1 removes every matching stack, including those in the 2x2 crafting
            // grid. The predicate ignores the owner, so any Darrenheart is removed.
            player.getInventory().clearOrCountMatchingItems(
                    stack -> stack.getItem() instanceof DarrenheartItem,
                    -1, player.inventoryMenu.getCraftSlots());
        }
    }

    /**
     * Forges a blade and hands it to the entity: into an empty main hand, or for a player into the
     * inventory; if a player's inventory is full the forging is revoked. Non-player entities only
     * receive it into an empty main hand. Chimes play when the blade is handed over.
     */
    public static void give(LivingEntity owner) {
        // Forging bumps the counter even when the blade cannot be handed over. For a non-player
        // with a full main hand, the old blade is then invalid and no new one exists.
        ItemStack stack = forge(owner);
        if (owner instanceof Player player) {
            if (player.getMainHandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            } else if (!player.getInventory().add(stack)) {
                // The stack that could not be placed would otherwise stay valid, so the count is
                // bumped again.
                revoke(owner);
                return;
            }
        } else if (owner.getMainHandItem().isEmpty()) {
            owner.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else {
            return;
        }
        // With a null player, everyone nearby hears the chimes, including the owner.
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.0F);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Empty when the owner lacks the skill.
     */
    private static Optional<ManasSkillInstance> skill(LivingEntity owner) {
        return SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.DARRENHEART.get());
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is an hour at 20 ticks per second, so the draw can be held indefinitely.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Stale or foreign blades cannot be drawn.
        if (!isWieldedBy(stack, player)) return InteractionResultHolder.fail(stack);
        // without the skill the spear mode counts as cooling down
        boolean cooling = skill(player)
                .map(inst -> inst.onCoolDown(DarrenheartForm.SPEAR.mode()))
                .orElse(true);
        // no new throw while a thrown Darrenheart is still active
        if (cooling || DarrenheartEntity.active(player) != null) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Ticks the use was held. Releasing at timeLeft 71990 gives 10.
        int held = getUseDuration(stack, entity) - timeLeft;
        // Throws happen only on the server. Short taps and invalid stacks do nothing and keep the
        // blade.
        if (level.isClientSide() || held < MIN_THROW_TICKS || !isWieldedBy(stack, entity)) return;

        Optional<ManasSkillInstance> found = skill(entity);
        if (found.isEmpty()) return;
        ManasSkillInstance instance = found.get();
        int mode = DarrenheartForm.SPEAR.mode();
        // A release during cooldown or without energy keeps the blade in hand.
        if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Charge is the fraction of the configured draw time. With 20 ticks, holding 10 gives 0.5
        // and holding 40 caps at 1. A zero or negative config is treated as 1 tick.
        float charge = Math.min(1f, held / (float) Math.max(1, DarrenheartConfig.get().spearChargeTicks));
        DarrenheartEntity thrown = DarrenheartEntity.hurl(entity, charge, DarrenheartSkill.powerOf(entity, instance));
        thrown.returnsItem();

        // the thrown entity replaces the held blade
        stack.setCount(0);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // stacks that are not the holder's current blade vanish
        if (!level.isClientSide() && !isWieldedBy(stack, entity)) {
            // This also removes the blade from anyone but its owner, and removes old forgings.
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // a dropped Darrenheart is removed at once
        if (!entity.level().isClientSide()) {
            entity.discard();
        }
        // Returning true skips the normal item-entity update, including on the client.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.darrenheart.desc")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.darrenheart.throw")
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.trnightmare.darrenheart.bound")
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
