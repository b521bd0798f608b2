/*
 * Grants an EP-scaled bonus to armor and armor toughness while all four armor slots are empty and
 * the skill is toggled on. Each tick, onTick turns the toggle on or off from the Laguna slot check
 * and the armor check. The toggle hooks and onTick add, refresh or strip two transient attribute
 * modifiers that share one id. The bonus amounts come from getMaterial, which picks an armor
 * material by EP; calculateArmor and calculateToughness then read that material. canTick stays
 * true while a modifier is left over, so a later tick can still remove it.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

public class DurabilitySkill extends LagunaSkill {
    /**
     * One id serves both modifiers; they sit on different attributes (ARMOR and ARMOR_TOUGHNESS),
     * so lookup and removal by this id act on each attribute separately.
     */
    public static final ResourceLocation DURABILITY_ARMOR = ResourceLocation.
            fromNamespaceAndPath("trnightmare", "durability_dragon_skin");

    public DurabilitySkill() {
        super(Skill.SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/durability.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A manual toggle is refused while any armor piece is worn, which matches the forced
        // toggle-off in onTick.
        return !hasArmor(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking continues while a modifier is still attached, even when the skill is neither
        // available nor toggled, so onTick can clean it up.
        return this.isLagunaAvailable(instance, entity) || instance.isToggled() || this.hasArmorModifiers(entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        boolean available = this.isLagunaInSlot(instance, entity);
        boolean hasArmor = hasArmor(entity);

        // Turns the skill on automatically once it is in the Laguna slot and no armor is worn. The
        // check below then sees it available with no armor, so on the same tick control falls into
        // the else branch and syncs the modifiers.
        if (available && !instance.isToggled() && !hasArmor) {
            instance.setToggled(true);
            instance.onToggleOn(entity);
            instance.markDirty();
        }

        // Wearing any armor piece or leaving the slot forces the toggle off, and onToggleOff
        // removes both modifiers.
        if (instance.isToggled() && (!available || hasArmor)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_requirement.toggled_off", instance.getSkill().getName()).withStyle(ChatFormatting.RED), false);
            }

            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        } else {
            // Clears modifiers left behind when the skill stops being available while it is not
            // toggled, a case in which no toggle-off hook runs.
            if (!available && this.hasArmorModifiers(entity)) {
                this.removeArmorModifiers(entity);
            }

            if (instance.isToggled()) {
                // Syncing on every toggled tick tracks EP changes, so crossing 400000 or 800000 EP
                // swaps the bonus within one tick.
                this.syncArmorModifiers(entity);
                CompoundTag tag = instance.getOrCreateTag();
                int time = tag.getInt("activatedTimes");
                // Mastery is awarded at counts 0, 10, 20 and so on, which is once per ten toggled
                // ticks. The counter lives in the instance tag and nothing here resets it.
                if (time % 10 == 0) {
                    this.addMasteryPoint(instance, entity);
                }
                tag.putInt("activatedTimes", time + 1);
            }

        }
    }

    private boolean hasArmor(LivingEntity entity) {
        // Only the head, chest, legs and feet slots are checked; anything in them counts, and all
        // other slots are ignored.
        return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty() || !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty() || !entity.getItemBySlot(EquipmentSlot.LEGS).isEmpty() || !entity.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.syncArmorModifiers(entity);
        // Passing a null player makes the sound reach every nearby player, including the entity
        // itself.
        entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHICKEN_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void syncArmorModifiers(LivingEntity entity) {
        double armorValue = (double)this.calculateArmor(entity);
        AttributeInstance attribute = entity.getAttribute(Attributes.ARMOR);
        if (attribute != null) {
            AttributeModifier existing = attribute.getModifier(DURABILITY_ARMOR);
            // The modifier is replaced only when it is missing or its amount differs, so unchanged
            // EP leaves the attribute alone. Removing first keeps a single modifier under this id.
            // Transient modifiers are not saved with the entity, so after a reload onTick adds
            // them again while the skill is toggled.
            if (existing == null || existing.amount() != armorValue) {
                attribute.removeModifier(DURABILITY_ARMOR);
                attribute.addTransientModifier(new AttributeModifier(DURABILITY_ARMOR, armorValue, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        double toughnessValue = (double)this.calculateToughness(entity);
        attribute = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (attribute != null) {
            AttributeModifier existing = attribute.getModifier(DURABILITY_ARMOR);
            if (existing == null || existing.amount() != toughnessValue) {
                attribute.removeModifier(DURABILITY_ARMOR);
                attribute.addTransientModifier(new AttributeModifier(DURABILITY_ARMOR, toughnessValue, AttributeModifier.Operation.ADD_VALUE));
            }
        }

    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.removeArmorModifiers(entity);
        entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHICKEN_HURT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * True if either attribute still holds a modifier under DURABILITY_ARMOR. An entity may lack
     * either attribute, hence the null checks.
     */
    private boolean hasArmorModifiers(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ARMOR);
        if (attribute != null && attribute.getModifier(DURABILITY_ARMOR) != null) {
            return true;
        } else {
            attribute = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
            return attribute != null && attribute.getModifier(DURABILITY_ARMOR) != null;
        }
    }

    private void removeArmorModifiers(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ARMOR);
        if (attribute != null) {
            attribute.removeModifier(DURABILITY_ARMOR);
        }

        attribute = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (attribute != null) {
            attribute.removeModifier(DURABILITY_ARMOR);
        }

    }

    protected int calculateArmor(LivingEntity entity) {
        ArmorMaterial mat = this.getMaterial(entity);
        int sum = 0;

        // Sums the material's defense for every armor piece type; a type missing from the map
        // counts as 0. For example, defense values 3, 6, 8 and 3 give 20.
        for(ArmorItem.Type type : ArmorItem.Type.values()) {
            sum += mat.defense().getOrDefault(type, 0);
        }

        // A material with no defense at all falls back to four times its enchantment value; for
        // example, 10 gives 40.
        if (sum > 0) {
            return sum;
        } else {
            return mat.enchantmentValue() * 4;
        }
    }

    protected float calculateToughness(LivingEntity entity) {
        ArmorMaterial mat = this.getMaterial(entity);
        // For example, a material toughness of 2.0 gives a bonus of 8.0.
        return mat.toughness() * 4.0F;
    }

    protected ArmorMaterial getMaterial(LivingEntity entity) {
        double ep = TensuraEPCapability.getEP(entity);
        // 800000 EP or more picks HIHIIROKANE, 400000 up to just under 800000 picks ADAMANTITE,
        // and anything lower, including zero, picks PURE_MAGISTEEL. For example, 500000 EP gives
        // ADAMANTITE.
        if (ep >= 800000.0) {
            return TensuraArmorMaterials.HIHIIROKANE.get();
        } else {
            return ep >= 400000.0 ? TensuraArmorMaterials.ADAMANTITE.get() : TensuraArmorMaterials.PURE_MAGISTEEL.get();
        }
    }
}
