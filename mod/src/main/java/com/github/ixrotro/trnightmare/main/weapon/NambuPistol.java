package com.github.ixrotro.trnightmare.main.weapon;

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
 * Nambu Pistol weapon — a shootable pistol that fires bullet projectiles.
 * <p>
 * Supports firing with physical or magic damage modes and a mastery system
 * for automatic targeting.
 */
public class NambuPistol extends TieredItem {

    /** Creates a Nambu Pistol with pure magisteel tier and rare rarity. */
    public NambuPistol() {
        // One pistol per stack, so the fire-mode flag and the durability both belong to a single
        // item.
        super(TensuraToolTiers.PURE_MAGISTEEL, new Properties()
                .rarity(Rarity.RARE)
                .stacksTo(1));
    }

    /**
     * Appends tooltips showing the current fire mode and mode switch hint.
     *
     * @param stack   the item stack
     * @param context tooltip context
     * @param tooltip the tooltip list to populate
     * @param flag    advanced tooltip flag
     */
    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context, List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The tag is a copy, and a pistol with no custom data reads as an empty tag, so a missing
        // "magic" key shows as physical mode.
        CompoundTag nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (nbt.getBoolean("magic")) {
            tooltip.add(Component.translatable("tooltip.tensura.sniper_pistol.tooltip.mode_magic"));
        } else {
            tooltip.add(Component.translatable("tooltip.tensura.sniper_pistol.tooltip.mode_physical"));
        }
        tooltip.add(Component.translatable("tooltip.tensura.sniper_pistol.tooltip.mode").withStyle(ChatFormatting.GRAY));
    }

    /** Always uses the bow animation for this weapon. */
    @Override
    public @NotNull UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    /** Returns a very long use duration so the item never auto-completes. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity livingEntity) {
        // 10000 ticks is 500 seconds at 20 ticks per second. Firing stops only when the player
        // lets go, not when the use runs out.
        return 10000;
    }

    /**
     * Called when the player starts using the pistol (right-click).
     * <p>
     * Without a usable Murderer skill (and outside creative mode) the pistol is damaged by its
     * full durability. Otherwise, shift-click toggles between physical and magic mode,
     * and a normal click starts using the item for firing.
     *
     * @param world  the world
     * @param user   the player using the pistol
     * @param hand   the hand holding the pistol
     * @return success if the pistol was damaged, pass otherwise
     */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        // Maps the hand to its slot so that hurtAndBreak damages the stack held in that hand.
        EquipmentSlot equipmentSlot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        if (shouldVanish(user)) {
            // The durability hit is sized by the pistol's full durability. Creative players
            // and Murderer users never reach this line.
            stack.hurtAndBreak(stack.getMaxDamage(), user, equipmentSlot);
            return InteractionResultHolder.success(stack);
        }
        // The mode toggle is checked before startUsingItem, so a sneak-click never fires a shot.
        if (user.isShiftKeyDown()) {
            CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            CompoundTag nbt = data.copyTag();
            nbt.putBoolean("magic", !nbt.getBoolean("magic"));
            // The component holds an immutable tag, so the edited copy must be written back for
            // the toggle to stick.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
            user.swing(hand, true);
            return InteractionResultHolder.pass(stack);
        }
        // Starting the use is what makes onUseTick run every tick while the button is held.
        user.startUsingItem(hand);
        return InteractionResultHolder.pass(stack);
    }

    /**
     * Called every tick while the player holds the use button — fires a bullet when off cooldown.
     * <p>
     * Checks cooldowns and mastery status, sets an MP cost for magic shots,
     * and adds mastery points when fired.
     *
     * @param world    the world
     * @param livEnt   the shooting entity (must be a Player)
     * @param stack    the pistol item stack
     * @param timeLeft remaining use ticks
     */
    @Override
    public void onUseTick(@NotNull Level world, @NotNull LivingEntity livEnt, @NotNull ItemStack stack, int timeLeft) {
        if (!(livEnt instanceof Player entity)) return;
        InteractionHand hand = livEnt.getUsedItemHand();
        CompoundTag nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Shots are spawned only on the server. The cooldown is keyed on the item class, so every
        // Nambu Pistol a player holds shares it.
        if (!world.isClientSide() && !entity.getCooldowns().isOnCooldown(this)) {
            boolean isMagic = nbt.getBoolean("magic");
            world.playSound(
                    null,
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    SoundEvents.CROSSBOW_SHOOT,
                    SoundSource.PLAYERS,
                    0.5f,
                    0.4f + world.getRandom().nextFloat() * 0.4f + 0.8f
            );
            // The used hand is on the player's left side when it is the off hand of a right-handed
            // player or the main hand of a left-handed one. The projectile receives the negation
            // of that.
            boolean offhand = hand == InteractionHand.OFF_HAND && entity.getMainArm() == HumanoidArm.RIGHT;
            boolean mainhand = hand == InteractionHand.MAIN_HAND && entity.getMainArm() == HumanoidArm.LEFT;
            boolean lefthand = offhand || mainhand;
            BulletProjectile bulletProjectile = new BulletProjectile(world, entity, !lefthand);
            // The base physical damage of 30 is replaced below when the pistol is in magic mode.
            bulletProjectile.setDamage(30.0f);
            ManasSkillInstance sniperSkill = getSniperSkill(entity);
            bulletProjectile.setSkill(sniperSkill);
            // Mastery needs the Murderer skill to be present and mastered. A null skill means no
            // mastery and no mastery points.
            boolean mastery = sniperSkill != null && sniperSkill.isMastered(entity);
            if (isMagic) {
                bulletProjectile.setMagic(true);
                bulletProjectile.setMpCost(100);
                // A magic shot costs 100 MP and deals 100 damage, or 300 once mastered.
                // Unmastered, it has a 60-tick (3 s) cooldown.
                bulletProjectile.setDamage(mastery ? 300.0f : 100.0f);
                if (!mastery) {
                    entity.getCooldowns().addCooldown(this, 60);
                }
            } else if (!mastery) {
                // Physical shots have a 10-tick (0.5 s) cooldown. A mastered skill has no cooldown
                // in either mode, so it fires every tick the button is held.
                entity.getCooldowns().addCooldown(this, 10);
            }
            // nonMastery returns true only when it has already aimed the bullet at a target.
            // Otherwise the bullet flies along the view vector at speed 3 with no spread.
            if (!nonMastery(bulletProjectile, livEnt)) {
                Vec3 lookVec = entity.getViewVector(2.0f);
                bulletProjectile.shoot(lookVec.x(), lookVec.y(), lookVec.z(), 3.0f, 0.0f);
            }
            // No gravity, so the bullet keeps a straight line whichever way it was aimed.
            bulletProjectile.setNoGravity(true);
            world.addFreshEntity(bulletProjectile);
            entity.awardStat(Stats.ITEM_USED.get(this));
            // One mastery point is added for every bullet spawned, in either mode.
            if (sniperSkill != null) {
                sniperSkill.addMasteryPoint(entity);
            }
        }
    }

    /**
     * Called when an entity swings the pistol — damages the item unless the entity has a usable
     * Murderer skill or is a creative player.
     *
     * @param stack the item stack
     * @param user  the swinging entity
     * @param hand  the hand
     * @return false if the pistol was damaged, otherwise the default behaviour
     */
    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity user, InteractionHand hand) {
        // Swinging uses the same rule as right-clicking. Creative players and Murderer users keep
        // the item undamaged.
        if (shouldVanish(user)) {
            EquipmentSlot equipmentSlot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            stack.hurtAndBreak(stack.getMaxDamage(), user, equipmentSlot);
            return false;
        }
        return super.onEntitySwing(stack, user, hand);
    }

    /**
     * Returns false when the Murderer skill is present and can be used. Otherwise creative players
     * are exempt, and any non-player entity always gets true.
     */
    private boolean shouldVanish(LivingEntity user) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(user).getSkill(UniqueSkills.MURDERER.get());
        if (optional.isPresent() && optional.get().getSkill().canInteractSkill(optional.get(), user)) {
            return false;
        }
        if (user instanceof Player player) {
            return !player.isCreative();
        }
        return true;
    }

    /** Aims the bullet at the targeted entity when the mastered Murderer skill is active; returns whether it did. */
    private boolean nonMastery(BulletProjectile bulletProjectile, LivingEntity livEnt) {
        if (!(livEnt instanceof Player entity)) return false;
        // Auto-aim is skipped whenever noTeleportation reports true for the shooter.
        if (MobEffectHelper.noTeleportation(livEnt)) return false;
        // Murderer must be in the active ability preset, not merely learned, for auto-aim to
        // apply.
        if (!TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset((ManasSkill) UniqueSkills.MURDERER.get())) {
            return false;
        }
        ManasSkillInstance sniperSkill = getSniperSkill(entity);
        if (sniperSkill != null && sniperSkill.isMastered(entity)) {
            // Looks for a target up to 50 blocks along the player's view. A dead or missing target
            // falls back to normal aiming.
            Entity targetingEntity = ObjectSelectionHelper.getTargetingEntity(entity, 50.0, 0.0, false, false);
            if (targetingEntity != null && targetingEntity.isAlive()) {
                // Eye-to-eye direction, normalized, so shoot gets a unit vector pointing at the
                // target.
                Vec3 lookVec = targetingEntity.getEyePosition().subtract(entity.getEyePosition()).normalize();
                bulletProjectile.shoot(lookVec.x(), lookVec.y(), lookVec.z(), 3.0f, 0.0f);
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the Murderer skill instance from the player, or {@code null} if absent.
     */
    private @Nullable ManasSkillInstance getSniperSkill(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.MURDERER.get())
                .orElse(null);
    }
}
