/*
 * Skill that works as armour: while toggled on, it adds flat transient modifiers under one shared
 * id to armor, armor toughness and attack damage. The sizes come from config and depend on
 * mastery. It can only be toggled while the head, chest, legs and feet slots are all empty. While
 * it is on, each tick either forces it off because armour has been equipped, or counts ticks and
 * awards mastery every masteryTickInterval ticks. Toggling off removes all three modifiers by that
 * id.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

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

    /**
     * One id is used for all three attribute modifiers, so onToggleOn can detect an existing one
     * and onToggleOff can remove each one by id.
     */
    public static final ResourceLocation HELLDRAGONARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "hellblaze_dragon_armor");
    boolean isBursted = false;

    /**
     * Default settings used when the config registry has no root or no HellblazeDragonArmor
     * section.
     */
    private static final NightmareIntrinsicSkillConfig.HellblazeDragonArmor FALLBACK = new NightmareIntrinsicSkillConfig.HellblazeDragonArmor();

    private static NightmareIntrinsicSkillConfig.HellblazeDragonArmor cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.HellblazeDragonArmor == null) {
            return FALLBACK;
        }
        return root.HellblazeDragonArmor;
    }


    public HellblazeDragonArmorSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/hellarm.png");
    }

    /**
     * Learning cost read from the config's epAcquirement value.
     */
    public double learningCost() {
        return cfg().epAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return !this.hasArmor(entity);
    }

    /**
     * Only the four armour slots count, so items held in the hands do not block the skill.
     */
    private boolean hasArmor(LivingEntity entity) {
        return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty() || !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty() || !entity.getItemBySlot(EquipmentSlot.LEGS).isEmpty() || !entity.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The amounts are fixed when the skill is toggled on. If the skill becomes mastered while
        // it is on, the bonuses stay at the normal values until it is toggled off and on again,
        // because the guards below skip an id that is already present.
        double armorAmount = calculateArmor(entity, instance);
        double toughnessAmount = calculateToughness(entity, instance);
        double attackAmount = calculateAttackDamage(entity, instance);
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        // Skips an attribute that already carries this id, so a repeated toggle-on never adds a
        // second modifier with the same id.
        if (armor != null && armor.getModifier(HELLDRAGONARMOR) == null) {
            armor.addTransientModifier(new AttributeModifier(HELLDRAGONARMOR, armorAmount, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null && toughness.getModifier(HELLDRAGONARMOR) == null) {
            toughness.addTransientModifier(new AttributeModifier(HELLDRAGONARMOR, toughnessAmount, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(HELLDRAGONARMOR) == null) {
            attack.addTransientModifier(new AttributeModifier(HELLDRAGONARMOR, attackAmount, AttributeModifier.Operation.ADD_VALUE));
        }
        // Passing a null player sends the sound to every nearby listener, including the wearer.
        entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_IRON, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removal is by id and has no effect when the modifier is absent.
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.removeModifier(HELLDRAGONARMOR);
        }

        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null) {
            toughness.removeModifier(HELLDRAGONARMOR);
        }

        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(HELLDRAGONARMOR);
        }
        entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Armor is an int in config and is widened to the double amount when the modifier is built.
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

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Limits onTick to the toggled-on state, so the armour check and the mastery counter run
        // only while the bonuses are applied.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if(hasArmor(entity)){
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_requirement.toggled_off", instance.getSkill().getName()).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
            }
            // Clears the toggle, runs the instance's toggle-off handling, which removes the
            // modifiers in this class, and marks the instance dirty so the change is saved and
            // synced.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        }else{
            CompoundTag tag = instance.getOrCreateTag();
            // A missing counter reads as 0, so the first tick awards a point. With an interval of
            // 20, ticks 0, 20 and 40 award points. An interval of 0 or less never awards any. The
            // counter is kept in the instance tag, so it carries over between toggles.
            int time = tag.getInt("activatedTimes");
            int every = cfg().masteryTickInterval;
            if (every > 0 && time % every == 0) {
                addMasteryPoint(instance, entity);
            }
            tag.putInt("activatedTimes", time + 1);
        }
    }
}
