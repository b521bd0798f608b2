/*
 * Gives the entity flat armor and armor toughness while the skill is toggled on, and removes both
 * again when it is toggled off. Both modifiers share the STEELDRAGONARMOR id, so onToggleOn's
 * guards and onToggleOff's removals must use the same id. The amounts come from cfg(), which falls
 * back to a default-built config section. On each tick while toggled, wearing any armor piece
 * forces the skill off through the instance. Otherwise a counter in the instance tag grows and
 * grants mastery at a set interval.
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

public class SteelDragonArmorSkill extends Skill {
    /**
     * Each attribute keeps its own set of modifiers, so this one id can be used on both armor and
     * toughness without clashing.
     */
    protected static final ResourceLocation STEELDRAGONARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "steel_dragon_armor");

    /**
     * Built once and returned whenever the registry gives no config or the config has no
     * SteelDragonArmor section, so the amounts then come from that class's field defaults.
     */
    private static final NightmareIntrinsicSkillConfig.SteelDragonArmor FALLBACK = new NightmareIntrinsicSkillConfig.SteelDragonArmor();

    /**
     * Each call asks the registry again; the class keeps no copy of the config beyond FALLBACK.
     */
    private static NightmareIntrinsicSkillConfig.SteelDragonArmor cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.SteelDragonArmor != null ? root.SteelDragonArmor : FALLBACK;
    }

    public SteelDragonArmorSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/holymagicrelease.png");
    }

    /**
     * Can be switched on only while no armor piece is worn.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return !this.hasArmor(entity);
    }

    private boolean hasArmor(LivingEntity entity) {
        // Checks the four armor slots. Any one counts as wearing armor.
        return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty() || !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty() || !entity.getItemBySlot(EquipmentSlot.LEGS).isEmpty() || !entity.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        // Both guards skip adding a second modifier with the same id when it is already present.
        // The amounts are read here, so mastering while the skill is on changes nothing until it
        // is toggled again.
        if (armor != null && armor.getModifier(STEELDRAGONARMOR) == null) {
            // A transient modifier is not saved with the entity, so the bonus exists only while
            // the skill re-adds it on toggle.
            armor.addTransientModifier(new AttributeModifier(STEELDRAGONARMOR, (double)this.calculateArmor(entity, instance), AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null && toughness.getModifier(STEELDRAGONARMOR) == null) {
            toughness.addTransientModifier(new AttributeModifier(STEELDRAGONARMOR, (double)this.calculateToughness(entity, instance), AttributeModifier.Operation.ADD_VALUE));
        }

        entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_IRON, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.removeModifier(STEELDRAGONARMOR);
        }

        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null) {
            toughness.removeModifier(STEELDRAGONARMOR);
        }

        entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    protected int calculateArmor(LivingEntity entity, ManasSkillInstance instance) {
        // Armor is 50, or 100 once mastered (the config's defaults).
        return instance.isMastered(entity) ? cfg().armorMastered : cfg().armorNormal;
    }

    protected float calculateToughness(LivingEntity entity, ManasSkillInstance instance) {
        // Toughness is 8, or 16 once mastered (the config's defaults).
        return instance.isMastered(entity) ? cfg().toughnessMastered : cfg().toughnessNormal;
    }

    /**
     * Ticking stops as soon as the instance is untoggled, including when onTick switches it off
     * itself.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * When armor is worn while the skill is on, a player owner sees a red notice naming the skill.
     * The instance is then switched off, onToggleOff removes both modifiers and plays its sound,
     * and markDirty flags the changed instance.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (this.hasArmor(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_requirement.toggled_off", instance.getSkill().getName()).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
            }

            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        } else {
            // A fresh tag reads activatedTimes as 0, and 0 % every is 0, so the first tick already
            // grants a point. With every = 20, points come at counts 0, 20, 40 and so on. A zero
            // or negative interval turns mastery gain off and also keeps % from dividing by zero.
            CompoundTag tag = instance.getOrCreateTag();
            int time = tag.getInt("activatedTimes");
            int every = cfg().masteryTickInterval;
            if (every > 0 && time % every == 0) {
                this.addMasteryPoint(instance, entity);
            }

            // onToggleOff never resets the counter, so the spacing between points carries across
            // toggles.
            tag.putInt("activatedTimes", time + 1);
        }
    }
}
