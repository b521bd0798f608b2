package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Magisteel Golem - a melee construct that can be armed with a weapon. Right-click it with a weapon to hand it
 * over; shift-right-click with an empty main hand to take the weapon back.
 */
public class MagisteelGolemEntity extends AbstractConstructEntity {

    public MagisteelGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The held weapon always drops, undamaged.
        setDropChance(EquipmentSlot.MAINHAND, 2.0F);
    }

    @Override
    protected double baseHealth() {
        return GolemancyConfig.get().magisteelHealth;
    }

    @Override
    protected double baseDamage() {
        return GolemancyConfig.get().magisteelDamage;
    }

    @Override
    protected double baseArmor() {
        return GolemancyConfig.get().magisteelArmor;
    }

    @Override
    protected double typeDrainMultiplier() {
        return GolemancyConfig.get().magisteelDrainMultiplier;
    }

    @Override
    public int bodyRgb() {
        return GolemType.MAGISTEEL.color(variant());
    }

    @Override
    public double repairValue(ItemStack stack) {
        return GolemType.MAGISTEEL.repairValue(stack);
    }

    @Override
    public void applyStats() {
        super.applyStats();
        // Armour toughness grows with tier (capped at 20); full knockback resistance.
        if (getAttribute(Attributes.ARMOR_TOUGHNESS) != null) {
            // Toughness is 4 plus 2 per tier. Tier 3 gives 10, and tier 8 or higher reaches the
            // cap of 20. The null checks skip entity types that lack the attribute.
            getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(Math.min(20.0, 4.0 + tier().tier() * 2.0));
        }
        if (getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) {
            // A value of 1.0 cancels knockback entirely.
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        }
    }

    /**
     * True for anything that counts as a weapon: a tiered tool, a trident, or any item whose attribute modifiers
     * include attack damage.
     */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Any tiered item counts as a weapon, pickaxes and hoes included.
        if (stack.getItem() instanceof TieredItem || stack.getItem() instanceof TridentItem) {
            return true;
        }
        // This matches an attack-damage modifier in any slot, so an item that adds damage only
        // when worn also counts.
        return stack.getAttributeModifiers().modifiers().stream()
                .anyMatch(entry -> entry.attribute().is(Attributes.ATTACK_DAMAGE));
    }

    /**
     * Right-click to arm it. One of the held weapon goes into its hand (consumed unless in creative mode);
     * shift-right-click with an empty main hand hands the weapon back. Anything else passes.
     */
    @Override
    protected InteractionResult interactWithItem(Player player, InteractionHand hand, ItemStack held) {
        if (isWeapon(held)) {
            if (!level().isClientSide()) {
                // The current weapon is captured before the slot is overwritten, so it can be
                // returned below.
                ItemStack old = getMainHandItem();
                // Exactly one item is handed over, even from a larger held stack.
                setItemSlot(EquipmentSlot.MAINHAND, held.copyWithCount(1));
                // The drop chance is kept at 2.0 for each newly handed weapon, matching the
                // constructor.
                setDropChance(EquipmentSlot.MAINHAND, 2.0F);
                // In creative mode the held stack stays whole, and the golem gets a copy.
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                // The displaced weapon goes back to the player, or drops if their inventory is full.
                if (!old.isEmpty() && !player.getInventory().add(old)) {
                    player.drop(old, false);
                }
                playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0F, 0.9F);
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.msg.armed",
                        getMainHandItem().getHoverName()).withStyle(ChatFormatting.AQUA), true);
            }
            // sidedSuccess gives SUCCESS on the client, which plays the arm swing, and CONSUME on
            // the server.
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // This only works with the main hand, so the off-hand pass of the same click cannot disarm
        // the golem. It also needs the player sneaking and the golem holding something.
        if (held.isEmpty() && hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown() && !getMainHandItem().isEmpty()) {
            if (!level().isClientSide()) {
                ItemStack old = getMainHandItem().copy();
                setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                if (!player.getInventory().add(old)) {
                    player.drop(old, false);
                }
                playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0F, 0.9F);
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.msg.disarmed")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // PASS leaves the interaction to any other handling.
        return InteractionResult.PASS;
    }

    @Override
    protected void onHitTarget(LivingEntity target) {
        swing(InteractionHand.MAIN_HAND);
        // Golem swing sound bare-handed, a strong player attack sound when armed.
        playSound(getMainHandItem().isEmpty() ? SoundEvents.IRON_GOLEM_ATTACK : SoundEvents.PLAYER_ATTACK_STRONG,
                1.0F, 0.8F);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.IRON_GOLEM_STEP, 1.0F, 0.7F);
    }
}
