/*
 * Water-element counterpart of the steel release skill, gated to the water spirit and water dragon
 * axolotl races. While toggled it damages the target's armor and shields on direct physical or
 * battlewill hits. It multiplies water damage and adds a flat bonus when that water damage is also
 * battlewill. An "activatedTimes" counter in the instance tag paces mastery gain across ticks.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl;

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

public class WaterKiReleaseSkill extends Skill {
    /**
     * Default-constructed tuning returned by er() when the config or its WaterKiRelease section is
     * absent.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER = new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    public WaterKiReleaseSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // The config is read on each call instead of being stored in a field, so every hit uses
        // the section currently registered.
        return (root != null && root.WaterKiRelease != null) ? root.WaterKiRelease : FALLBACK_ER;
    }

    @Override
    public ResourceLocation getSkillIcon()
    {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/waterkirelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity)
    {
        // Race must be present and be one of the two water axolotl races; any other race, or none,
        // keeps the skill from toggling.
        return RaceAPI.getRaceFrom(entity).getRace().isPresent() &&
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.AXOLOTL_WATER_SPIRIT.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.AXOLOTL_WATER_DRAGON.get()));
    }

    /**
     * True for damage from a Battlewill ability, or for a direct physical hit while the attacker
     * has the Aura Sword or Ogre Guillotine effect.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance abi = damageSource.tensura$getAbilityInstance();
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }

        return source.getDirectEntity() == attacker &&
                TensuraDamageHelper.isPhysicalAttack(source) &&
                (attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) ||
                        attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE)));
    }

    /**
     * Also accepts any plain direct physical hit, so durability loss does not require battlewill.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker)
    {
        return isBattlewillDamage(source, attacker)
                || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(instance.isToggled() && isDamagePhysicalOrBattlewill(source, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // Example: with divisor 5 and base multiplier 2, a 12 damage hit gives 2.4 × 2 = 4.8,
            // truncated to 4. If mastered with multiplier 2, this becomes 8. A hit under 5 damage
            // is clamped to 1 × 2 = 2.
            int durabilityBreak = (int) (Math.max(1, (amount.get() / tune.durabilityFromDamageDivisor)) * tune.durabilityBreakBaseMultiplier);
            if (instance.isMastered(owner)) {
                durabilityBreak *= tune.durabilityMasterMultiplier;
            }

            // Wear down armor and shields, unless the item holds enough EP
            for(EquipmentSlot slot : EquipmentSlot.values()) {
                // Armor and other non-hand slots always qualify; a hand slot qualifies only when
                // it holds a ShieldItem.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // The tag is a copy of the stack's custom data, used only for reading. EP
                    // values at or above the threshold protect the item.
                    if(!stackTag.contains("EP") || stackTag.getDouble("EP") < tune.itemEpBypassThreshold) {
                        slotStack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // Grants mastery on counts 0, 6, 12 and so on, one point per six active ticks.
        if(time % 6 == 0) this.addMasteryPoint(instance, entity);

        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(instance.isToggled() && TensuraDamageHelper.isWaterDamage(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // The flat bonus below applies only inside this water-damage branch, after the
            // multiplier. For example, 8 damage × 2 = 16, then + 3 = 19.
            amount.set(amount.get() * tune.elementDamageMultiplier);
            if (instance.isToggled() && isBattlewillDamage(source, living)) {
                float damage = (instance.isMastered(living) ? tune.battlewillFlatBonusMastered : tune.battlewillFlatBonus);
                amount.set(amount.get() + damage);
            }
        }
        return true;
    }
}
