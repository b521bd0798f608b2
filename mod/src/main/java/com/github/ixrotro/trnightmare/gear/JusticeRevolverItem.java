package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.JusticeSoulSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Justice Soul's revolver. It reads the {@link TensuraDataComponents#SKILL} component to find
 * its bound {@link JusticeSoulSkill} instance; drawing and releasing fires a shot through that skill,
 * paying magicule and starting a cooldown. A revolver with no usable bound instance breaks on use.
 */
public class JusticeRevolverItem extends Item {
    /** Effectively unlimited draw time. */
    private static final int USE_DURATION = 72000;

    public JusticeRevolverItem() {
        super(new Properties().stacksTo(1));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A revolver bound to no usable Justice instance has nothing to fire: remove it on the tap.
        if (!level.isClientSide() && boundSkill(player, stack) == null) {
            player.setItemInHand(hand, ItemStack.EMPTY);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 0.8F, 1.0F);
            return InteractionResultHolder.fail(ItemStack.EMPTY);
        }
        // Nothing fires here. The shot happens on release, however long the draw was held.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Shots are fired only on the server and only by players.
        if (level.isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        // Cooldown is checked before the binding and energy checks, so releasing early during a
        // cooldown does nothing.
        if (player.getCooldowns().isOnCooldown(this)) {
            return;
        }
        ManasSkillInstance instance = boundSkill(player, stack);
        // The binding is resolved again at release, since the skill may have been lost or locked
        // during the draw.
        if (instance == null || !(instance.getSkill() instanceof JusticeSoulSkill skill)) {
            return;
        }
        // Not enough magicule for a shot: nothing fires and no cooldown starts.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, JusticeSoulSkill.CONFIG.magiculeCostShot)) {
            return;
        }
        InteractionHand hand = player.getUsedItemHand();
        // True for the main hand with a right main arm or the off hand with a left main arm. It is
        // false for the main hand with a left main arm.
        boolean rightHand = (hand != InteractionHand.OFF_HAND || player.getMainArm() != HumanoidArm.RIGHT)
                && (hand != InteractionHand.MAIN_HAND || player.getMainArm() != HumanoidArm.LEFT);
        skill.fireShot(instance, player, rightHand);
        int cooldown = instance.isMastered(player)
                ? JusticeSoulSkill.CONFIG.shotCooldownTicksMastered
                : JusticeSoulSkill.CONFIG.shotCooldownTicks;
        // A configured cooldown of zero or less starts no cooldown at all.
        if (cooldown > 0) {
            player.getCooldowns().addCooldown(this, cooldown);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        // Each fired shot adds mastery to the skill.
        instance.addMasteryPoint(player);
    }

    /**
     * Returns the Justice Soul instance this stack is bound to, if the stack is a dummy item for
     * one the player can interact with; otherwise null.
     */
    @Nullable
    private static ManasSkillInstance boundSkill(Player player, ItemStack stack) {
        ResourceLocation skillId = stack.get(TensuraDataComponents.SKILL.get());
        // Binding needs both a SKILL id and DUMMY_ITEM set to true. A missing DUMMY_ITEM counts as
        // unbound.
        if (skillId == null || !Boolean.TRUE.equals(stack.get(TensuraDataComponents.DUMMY_ITEM.get()))) {
            return null;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skillId).orElse(null);
        // The owned instance must still be a JusticeSoulSkill the player can interact with.
        // Otherwise the stack counts as unbound.
        return (instance != null && instance.getSkill() instanceof JusticeSoulSkill
                && instance.canInteractSkill(player)) ? instance : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.trnightmare.justice_revolver").withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.trnightmare.justice_revolver.warp").withStyle(ChatFormatting.GRAY));
    }
}
