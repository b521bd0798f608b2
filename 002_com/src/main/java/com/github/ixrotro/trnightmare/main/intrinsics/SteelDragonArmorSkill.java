package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.util.attribute.TensuraAttributeHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class SteelDragonArmorSkill extends Skill {
    protected static final UUID STEELDRAGONARMOR = UUID.fromString("7f4a8c90-3e34-4fa4-82c0-9e6f2a571a70");

    public SteelDragonArmorSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/holymagicrelease.png");
    }

    /**
     * Can be switched on only while no per-slot armor modifier is present.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return !this.hasArmor(entity);
    }

    private boolean hasArmor(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor == null) return false;
        // Checks the per-slot armor modifier ids for indices 0 to 3. Any one counts as wearing
        // armor.
        for(int i = 0; i <= 3; ++i) {
            if (armor.m_22111_((UUID) TensuraAttributeHelper.ARMOR_MODIFIER_UUID_PER_SLOT.get(i)) != null) {
                return true;
            }
        }

        return false;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        // Both guards skip adding a second modifier with the same id when it is already present.
        // The amounts are fixed here, so mastering while the skill is on changes nothing until it
        // is toggled again.
        if (armor != null && armor.m_22111_(STEELDRAGONARMOR) == null) {
            armor.m_22118_(new AttributeModifier(STEELDRAGONARMOR, "Steel Dragon Skin", (double)this.calculateArmor(entity, instance), AttributeModifier.Operation.ADDITION));
        }

        AttributeInstance toughness = entity.m_21051_(Attributes.f_22285_);
        if (toughness != null && toughness.m_22111_(STEELDRAGONARMOR) == null) {
            toughness.m_22118_(new AttributeModifier(STEELDRAGONARMOR, "Steel Dragon Skin", (double)this.calculateToughness(entity, instance), AttributeModifier.Operation.ADDITION));
        }

        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11677_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22120_(STEELDRAGONARMOR);
        }

        AttributeInstance toughness = entity.m_21051_(Attributes.f_22285_);
        if (toughness != null) {
            toughness.m_22120_(STEELDRAGONARMOR);
        }

        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    protected int calculateArmor(LivingEntity entity, ManasSkillInstance instance) {
        // Armor is 50, or 100 once mastered.
        return instance.isMastered(entity) ? 100 : 50;
    }

    protected float calculateToughness(LivingEntity entity, ManasSkillInstance instance) {
        // Toughness is 8, or 16 once mastered.
        return instance.isMastered(entity) ? 16.0F : 8.0F;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Armor appearing while the skill is on forces it off and removes both modifiers.
        if (this.hasArmor(entity)) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237110_("tensura.skill.lack_requirement.toggled_off", new Object[]{instance.getSkill().getName()}).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            }

            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        } else {
            CompoundTag tag = instance.getOrCreateTag();
            int time = tag.m_128451_("activatedTimes");
            // The count is stored in the skill tag and survives toggling. Points go to ticks 0,
            // 10, 20 and so on, so the first tick always earns one.
            if (time % 10 == 0) {
                this.addMasteryPoint(instance, entity);
            }

            tag.m_128405_("activatedTimes", time + 1);
        }
    }
}
