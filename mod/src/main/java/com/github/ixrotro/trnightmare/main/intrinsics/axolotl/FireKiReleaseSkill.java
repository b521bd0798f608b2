/*
 * Implements a toggleable fire skill whose numbers come from the FireKiRelease section of the
 * intrinsic skill config, with a default-constructed tune used when that section is missing. Only
 * the fire salamander spirit and fire dragon races can toggle it. While it is on, onTick counts
 * ticks in the instance tag to grant mastery. onTouchEntity wears down the target's armour and
 * shields on direct physical or battlewill hits, and onTakenDamage rescales incoming fire damage.
 * The touch and damage hooks check the toggle themselves, while canTick gates onTick.
 */
package com.github.ixrotro.trnightmare.main.intrinsics.axolotl;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;

/**
 * Toggleable skill for the fire salamander races. While on, physical or battlewill hits wear down
 * the target's gear. Fire damage taken is scaled while the skill is toggled on.
 */
public class FireKiReleaseSkill extends Skill {

    /**
     * Shared default tune, used whenever the config or its FireKiRelease field is null.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER = new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    /**
     * Resolved on each use rather than cached, so every hit reads the current config object.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.FireKiRelease != null) {
            return root.FireKiRelease;
        }
        return FALLBACK_ER;
    }

    public FireKiReleaseSkill()
    {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/firekirelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Uses exact equality with the two registered races, so no other race can toggle the
        // skill.
        if(RaceAPI.getRaceFrom(entity).getRace().isPresent() && (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get()) || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get()))) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isBattlewillDamage(DamageSource damageSource, LivingEntity source)
    {
        // Damage counts as battlewill when it carries a Battlewill ability instance, or when it is
        // a direct physical hit by source while source has the aura sword or ogre guillotine
        // effect.
        if(damageSource instanceof TensuraDamageSource tensuraSource)
        {
            ManasSkillInstance abi = tensuraSource.tensura$getAbilityInstance();
            if(abi != null && abi.getSkill() instanceof Battlewill)
            {
                return true;
            }
        }
        if(damageSource.getDirectEntity() == source && TensuraDamageHelper.isPhysicalAttack(damageSource))
        {
            return source.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) ||
                    source.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        else return false;
    }

    private boolean isDamagePhysicalOrBattlewill(DamageSource damageSource, LivingEntity source)
    {
        // Any direct physical hit by source counts here, with or without those effects, and so
        // does battlewill-tagged damage.
        return (isBattlewillDamage(damageSource, source)) || (damageSource.getDirectEntity() == source && TensuraDamageHelper.isPhysicalAttack(damageSource));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity living, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if(instance.isToggled())
        {
            if(isDamagePhysicalOrBattlewill(source, living))
            {
                NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
                // Wear = max(1, damage / divisor) × base multiplier, truncated to int. With damage
                // 20, divisor 10 and multiplier 2 this gives 4. Damage below the divisor still
                // yields at least the base multiplier.
                int durabilityBreak = (int) (Math.max(1.0F, damage.get() / tune.durabilityFromDamageDivisor) * tune.durabilityBreakBaseMultiplier);
                if (instance.isMastered(living)) {
                    durabilityBreak *= tune.durabilityMasterMultiplier;
                }
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // Covers every non-hand slot, and a hand slot only when it holds a shield.
                    if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                        ItemStack slotStack = target.getItemBySlot(slot);
                        // copyTag returns a copy, which is only read here for its EP entry.
                        CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                        // Items with no EP entry, or with EP below the threshold, take the wear;
                        // items at or above the threshold are spared.
                        if(!stackTag.contains("EP") || stackTag.getDouble("EP") < tune.itemEpBypassThreshold)
                        {
                            slotStack.hurtAndBreak(durabilityBreak, target, slot);
                        }
                    }
                }
            }
        }
        // Returns true whether or not any wear was applied.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ties onTick to the toggle, so the tick counter advances only while the skill is on.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // The counter starts at 0, so mastery is granted on the first tick and every sixth after
        // that: 0, 6, 12 and so on.
        if(time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity living, DamageSource source, Changeable<Float> damage)
    {
        if(instance.isToggled() && TensuraDamageHelper.isFireDamage(source))
        {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // The multiplier applies to all fire damage while toggled; for example, 10 damage ×
            // 1.5 becomes 15.
            damage.set(damage.get() * tune.elementDamageMultiplier);
            // The flat bonus is added after the multiplier, and only to fire damage that also
            // passes isBattlewillDamage with the holder passed as the entity. With a multiplier of
            // 1.5 and a bonus of 2, 10 damage becomes 17. The mastered bonus replaces the base
            // one.
            if(instance.isToggled() && isBattlewillDamage(source, living))
            {
                float flatBonus = instance.isMastered(living) ? tune.battlewillFlatBonusMastered : tune.battlewillFlatBonus;
                damage.set(damage.get() + flatBonus);
            }
        }
        // Returns true in every case, whether or not the damage was changed.
        return true;
    }
}
