/*
 * Grants flat armor, armor toughness and attack damage while the skill is toggled on and nothing
 * is worn in the head, chest, legs or feet slots. All three bonuses are attribute modifiers that
 * share one id. canBeToggled refuses activation while any armor is equipped, and onTick turns the
 * skill back off as soon as armor appears. While it stays active, onTick counts ticks in the
 * instance tag and awards mastery at the configured interval. Bonus sizes come from the config
 * section or its fallback, with separate normal and mastered values.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class HellblazeDragonArmorSkill extends Skill {
    public static final ResourceLocation HELLDRAGONARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "hellblaze_dragon_armor");
    boolean isBursted = false;

    /** Used when the config isn't available. */
    private static final NightmareIntrinsicSkillConfig.HellblazeDragonArmor FALLBACK = new NightmareIntrinsicSkillConfig.HellblazeDragonArmor();
    /**
     * Looks the config up again on each call, so a reloaded config is used the next time a value
     * is read. It returns the default-constructed FALLBACK when either the registry entry or this
     * section is null.
     */
    private static NightmareIntrinsicSkillConfig.HellblazeDragonArmor cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.HellblazeDragonArmor != null) ? root.HellblazeDragonArmor : FALLBACK;
    }

    public HellblazeDragonArmorSkill() { super(Skill.SkillType.EXTRA); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/hellarm.png");
    }

    public double learningCost() { return cfg().epAcquirement; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return !hasArmor(entity); }

    private boolean hasArmor(LivingEntity entity) {
        return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                || !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                || !entity.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                || !entity.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The amounts are worked out once, at activation. A modifier that is already present is
        // left untouched, so reaching mastery later does not change the bonus until the skill is
        // toggled off and on again.
        double armorAmount = calculateArmor(entity, instance);
        double toughnessAmount = calculateToughness(entity, instance);
        double attackAmount = calculateAttackDamage(entity, instance);

        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        // The null check on the existing modifier stops a second toggle-on from adding a duplicate
        // with the same id. Transient modifiers are not written to the entity's saved attributes.
        if (armor != null && armor.getModifier(HellblazeDragonArmorSkill.HELLDRAGONARMOR) == null) {
            armor.addTransientModifier(new AttributeModifier(
                    HellblazeDragonArmorSkill.HELLDRAGONARMOR,
                    armorAmount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null && toughness.getModifier(HellblazeDragonArmorSkill.HELLDRAGONARMOR) == null) {
            toughness.addTransientModifier(new AttributeModifier(
                    HellblazeDragonArmorSkill.HELLDRAGONARMOR,
                    toughnessAmount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(HellblazeDragonArmorSkill.HELLDRAGONARMOR) == null) {
            attack.addTransientModifier(new AttributeModifier(
                    HellblazeDragonArmorSkill.HELLDRAGONARMOR,
                    attackAmount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Each removal targets the shared HELLDRAGONARMOR id. Removal is attempted even if the
        // modifier is absent, so toggling off twice is harmless.
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(HellblazeDragonArmorSkill.HELLDRAGONARMOR);
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null) toughness.removeModifier(HellblazeDragonArmorSkill.HELLDRAGONARMOR);
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(HellblazeDragonArmorSkill.HELLDRAGONARMOR);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Picks the mastered or the normal value with one isMastered check. The toughness and attack
     * methods below work the same way and feed the ADD_VALUE modifiers in onToggleOn.
     */
    protected int calculateArmor(LivingEntity entity, ManasSkillInstance instance) {
        return instance.isMastered(entity) ? cfg().armorMastered : cfg().armorNormal;
    }

    protected float calculateToughness(LivingEntity entity, ManasSkillInstance instance) {
        return instance.isMastered(entity) ? cfg().toughnessMastered : cfg().toughnessNormal;
    }

    protected double calculateAttackDamage(LivingEntity entity, ManasSkillInstance instance) {
        return instance.isMastered(entity) ? cfg().attackBonusMastered : cfg().attackBonusNormal;
    }

    /**
     * Ticking is gated on the toggle flag, so the armor check and the mastery counter in onTick
     * only run while the bonus is active.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Putting on armor while active forces the toggle off on the next tick, which keeps the
        // rule that canBeToggled enforces at activation.
        if (hasArmor(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_requirement.toggled_off",
                        instance.getSkill().getName()).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
            }
            // The toggle flag is cleared first so canTick stops further ticks. The toggle-off hook
            // then strips the modifiers, and markDirty flags the changed instance.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        } else {
            CompoundTag tag = instance.getOrCreateTag();
            // activatedTimes lives in the instance tag and is never reset here, so it keeps
            // counting across activations. With masteryTickInterval 20, counts 0, 20, 40 each
            // award a point. The very first active tick therefore grants one.
            int time = tag.getInt("activatedTimes");
            int every = cfg().masteryTickInterval;
            if (every > 0 && time % every == 0) {                // guard prevents "/0" if misconfigured
                addMasteryPoint(instance, entity);
            }
            tag.putInt("activatedTimes", time + 1);
        }
    }
}
