/*
 * A held gun item that fires a bullet projectile on every tick the use key is held and no item
 * cooldown is running. A per-stack "magic" flag in custom data chooses between a cheap physical
 * shot and a stronger magic shot. use either destroys the stack, flips that flag on sneak, or
 * starts the use that drives onUseTick, and onEntitySwing applies the same destruction check. The
 * holder's Murderer skill instance is fetched again for each shot and decides damage, whether
 * cooldowns apply and whether nonMastery auto-aims. It also gains one mastery point per shot.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.projectile.magic.BulletProjectile;
import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sniper pistol. Shift-use switches between physical and magic ammo; holders without
 * a usable Murderer skill (outside creative) make it vanish.
 */
public class NambuPistol extends TieredItem {
    public NambuPistol() {
        // Built on the pure magisteel tier with rare rarity and a stack size of one, so each mode
        // flag belongs to a single gun.
        super(TensuraToolTiers.PURE_MAGISTEEL, new Item.Properties().rarity(Rarity.RARE).stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> components, TooltipFlag flag) {
        super.appendHoverText(stack, context, components, flag);
        // Reads a copy of the stack's custom data; a missing component falls back to empty data,
        // so a fresh gun reads as physical mode.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.getBoolean("magic")) {
            components.add(Component.translatable("tooltip.tensura.sniper_pistol.tooltip.mode_magic"));
        } else {
            components.add(Component.translatable("tooltip.tensura.sniper_pistol.tooltip.mode_physical"));
        }
        components.add(Component.translatable("tooltip.tensura.sniper_pistol.tooltip.mode").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public @NotNull UseAnim getUseAnimation(ItemStack stack) {
        // The bow animation holds the drawn pose through the long use during which onUseTick keeps
        // firing.
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 10,000 ticks bounds one continuous hold; shots happen per tick inside it, not on
        // release.
        return 10_000;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        // The vanish check comes first, so a holder without a usable skill can neither switch
        // modes nor fire; the stack takes damage equal to its whole durability.
        if (this.shouldVanish(player)) {
            stack.hurtAndBreak(stack.getMaxDamage(), player, slot);
            return InteractionResultHolder.success(stack);
        }

        // Sneak-use flips the mode instead of firing, e.g. an absent flag reads false and becomes
        // true (magic); returning pass leaves the use unstarted.
        if (player.isShiftKeyDown()) {
            CustomData nbtComponent = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            CompoundTag tag = nbtComponent.copyTag();
            tag.putBoolean("magic", !tag.getBoolean("magic"));
            // The tag is a copy, so it has to be written back as new custom data or the toggle is
            // lost.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.swing(hand, true);
            return InteractionResultHolder.pass(stack);
        }

        // Starting the use is what makes the game call onUseTick each tick; no shot is fired here.
        player.startUsingItem(hand);
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void onUseTick(@NotNull Level world, @NotNull LivingEntity livingEntity, @NotNull ItemStack stack, int ticks) {
        if (livingEntity instanceof Player player) {
            // The hand in use decides which side the bullet leaves from, below.
            InteractionHand hand = livingEntity.getUsedItemHand();
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Shots happen only on the server and only while no cooldown runs; the flag is reread
            // at each shot, so a toggle takes effect on the next one.
            if (!world.isClientSide() && !player.getCooldowns().isOnCooldown(this)) {
                boolean isMagic = tag.getBoolean("magic");

                // Pitch falls between 1.2 and 1.6 (0.4 + [0, 0.4) + 0.8) at volume 0.5; the null
                // player lets the shooter hear it too.
                world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.5F, 0.4F + world.getRandom().nextFloat() * 0.4F + 0.8F);

                // True when the gun sits in the left hand: off hand with a right main arm, or main
                // hand with a left main arm; its negation goes to the projectile constructor.
                boolean isLeftHanded = (hand == InteractionHand.OFF_HAND && player.getMainArm() == HumanoidArm.RIGHT)
                        || (hand == InteractionHand.MAIN_HAND && player.getMainArm() == HumanoidArm.LEFT);

                BulletProjectile bullet = new BulletProjectile(world, player, !isLeftHanded);
                // 30 is the physical damage; magic mode overwrites it, so this must stay before
                // the mode branch.
                bullet.setDamage(30.0F);

                // May be null for a holder without the skill, such as a creative player, which the
                // null checks on mastery and mastery points rely on.
                ManasSkillInstance murdererSkill = this.getSniperSkill(player);
                bullet.setSkill(murdererSkill);
                boolean mastered = murdererSkill != null && murdererSkill.isMastered(player);
                if (isMagic) {
                    bullet.setMagic(true);
                    bullet.setMpCost(100.0D);
                    // Magic shots cost 100 MP and deal 300 when mastered, 100 otherwise.
                    bullet.setDamage(mastered ? 300.0F : 100.0F);

                    // Only unmastered holders get cooldowns: 60 ticks after a magic shot, 10 after
                    // a physical one; a mastered holder fires every tick.
                    if (!mastered) {
                        player.getCooldowns().addCooldown(this, 60);
                    }
                } else {
                    if (!mastered) {
                        player.getCooldowns().addCooldown(this, 10);
                    }
                }

                // nonMastery returns true only when it already aimed the bullet; otherwise it
                // flies along the view direction at speed 3 with no spread.
                if (!this.nonMastery(bullet, player)) {
                    Vec3 vec3d = player.getViewVector(2.0F);
                    bullet.shoot(vec3d.x(), vec3d.y(), vec3d.z(), 3.0F, 0.0F);
                }

                // Gravity is turned off on both paths, so the bullet keeps a straight line.
                bullet.setNoGravity(true);
                world.addFreshEntity(bullet);

                // The use stat and, when the skill exists, one mastery point are awarded per shot,
                // so holding the trigger keeps raising mastery.
                player.awardStat(Stats.ITEM_USED.get(this));

                if (murdererSkill != null) {
                    murdererSkill.addMasteryPoint(player);
                }
            }
        }
    }

    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity, InteractionHand hand) {
        // Swinging destroys the gun under the same condition as using it.
        if (this.shouldVanish(entity)) {
            EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            stack.hurtAndBreak(stack.getMaxDamage(), entity, slot);
            return false;
        } else {
            return super.onEntitySwing(stack, entity, hand);
        }
    }

    private boolean shouldVanish(LivingEntity entity) {
        // The gun is kept only while the holder has the Murderer skill and that skill's
        // canInteractSkill accepts them.
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill) UniqueSkills.MURDERER.get());
        if (!optional.isPresent() || !optional.get().getSkill().canInteractSkill(optional.get(), entity)) {
            // Failing that, a player keeps it only in creative, and a non-player holder always
            // loses it.
            return entity instanceof Player player ? !player.isCreative() : true;
        }
        return false;
    }

    /**
     * Aims the bullet straight at the targeted entity when the mastered skill is in the
     * active preset; returns whether it did.
     */
    private boolean nonMastery(BulletProjectile bullet, LivingEntity entity) {
        // Auto-aim needs a player not blocked by MobEffectHelper.noTeleportation, with Murderer in
        // the active ability preset and mastered; any failed check returns false so the caller
        // aims normally.
        if (entity instanceof Player player) {
            if (MobEffectHelper.noTeleportation(entity)) return false;
            if (!TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset((ManasSkill) UniqueSkills.MURDERER.get())) return false;

            ManasSkillInstance murdererSkill = this.getSniperSkill(player);
            if (murdererSkill != null && murdererSkill.isMastered(entity)) {
                Entity target = ObjectSelectionHelper.getTargetingEntity(player, 50.0, 0.0, false, false);

                // A missing or dead target falls back to view-direction aiming.
                if (target == null || !target.isAlive()) {
                    return false;
                }

                // The normalized eye-to-eye vector sends the shot at the target's eyes wherever
                // the player looks; speed and spread match the normal shot.
                Vec3 vec3d = target.getEyePosition().subtract(player.getEyePosition()).normalize();
                bullet.shoot(vec3d.x(), vec3d.y(), vec3d.z(), 3.0F, 0.0F);
                return true;
            }
        }
        return false;
    }

    private @Nullable ManasSkillInstance getSniperSkill(Player player) {
        // Returns the Murderer instance or null when absent; unlike shouldVanish it ignores
        // whether the skill is usable.
        return SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) UniqueSkills.MURDERER.get()).orElse(null);
    }
}
