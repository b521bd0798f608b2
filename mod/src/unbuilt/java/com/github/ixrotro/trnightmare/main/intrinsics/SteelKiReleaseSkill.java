/*
 * Intrinsic skill that, while toggled, boosts earth damage its holder deals, wears down the armor
 * and shields of entities the holder strikes physically or with battlewill, and earns mastery over
 * time. canBeToggled limits activation to one race, and the toggle hooks switch the shared
 * acceleration effect on and off. onTick, onTouchEntity and onDamageEntity each check isToggled
 * before acting. The only state kept across ticks is the activatedTimes counter in the instance
 * tag.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.battlewill.Battewill;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class SteelKiReleaseSkill extends Skill {
    public SteelKiReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/steelkirelease.png");
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        // Any race other than the registry entry for NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON,
        // including a null race, leaves the skill unable to toggle.
        Race playerRace = TensuraPlayerCapability.getRace(livingEntity);
        if (playerRace == null) return false;
        else if (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON))) return true;
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        // Both toggle hooks pass the same HeavenlyKingSkill.ACCELERATION value, so on and off
        // differ only by the final flag.
        ThoughtAccelerationSkill.onToggle(manasSkillInstance, livingEntity, HeavenlyKingSkill.ACCELERATION, true);
    }
    public void onToggleOff(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(manasSkillInstance, livingEntity, HeavenlyKingSkill.ACCELERATION, false);
    }

    /**
     * Damage counts as battlewill in two cases. The first is a TensuraDamageSource whose skill is
     * a Battewill. The second is a physical attack whose m_7640_ is entity while entity has the
     * AURA_SWORD or OGRE_GUILLOTINE effect.
     */
    public static boolean isBattlewillDamage(DamageSource damageSource, LivingEntity entity) {
        if (damageSource instanceof TensuraDamageSource) {
            var source = (TensuraDamageSource)damageSource;
            if (source.getSkill() != null && source.getSkill().getSkill() instanceof Battewill) return true;
        }
        if (damageSource.m_7640_() == entity) {
            if (DamageSourceHelper.isPhysicalAttack(damageSource)) {
                return entity.m_21023_(TensuraMobEffects.AURA_SWORD.get()) || entity.m_21023_(TensuraMobEffects.OGRE_GUILLOTINE.get());
            }
        }
        return false;
    }

    /**
     * This is broader than isBattlewillDamage, since any physical attack with livingEntity as
     * m_7640_ qualifies even without those effects.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource damageSource, LivingEntity entity) {
        return isBattlewillDamage(damageSource, entity) ||
                (damageSource.m_7640_() == entity && DamageSourceHelper.isPhysicalAttack(damageSource));
    }

    public void onTouchEntity(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity, LivingHurtEvent event) {
        if (!manasSkillInstance.isToggled()) return;
        if (isDamagePhysicalOrBattlewill(event.getSource(), livingEntity)) {
            // The entity hurt in the event, not livingEntity, is the one whose equipment wears.
            LivingEntity entity = event.getEntity();
            // The int cast binds before the multiply. So 15 damage gives max(1, 2.5) = 2.5,
            // truncated to 2, times 4 = 8, or 16 once mastered, and any hit under 6 still costs 4.
            int durabilityBreak = (int)Math.max(1.0F, event.getAmount() / 6.0F) * 4;
            if (manasSkillInstance.isMastered(livingEntity)) {
                durabilityBreak *= 2;
            }

            // Wears down armor and held shields; items holding at least 1e6 EP are spared
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Non-hand slots always qualify, but a hand slot qualifies only when its item can
                // perform SHIELD_BLOCK.
                if (!slot.m_20743_().equals(EquipmentSlot.Type.HAND) || entity.m_6844_(slot).canPerformAction(ToolActions.SHIELD_BLOCK)) {
                    ItemStack slotStack = entity.m_6844_(slot);
                    if (slotStack.m_41783_() == null || slotStack.m_41783_().m_128459_("EP") < 1.0E6) {
                        slotStack.m_41622_(durabilityBreak, entity, (living) -> {
                            living.m_21166_(slot);
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // onToggleOff never resets this counter, so the six-tick rhythm carries over between
        // activations.
        int time = tag.m_128451_("activatedTimes");
        if (time % 6 == 0) {
            //One mastery point every sixth tick while toggled
            this.addMasteryPoint(instance, entity);
        }
        tag.m_128405_("activatedTimes", time + 1);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingHurtEvent e) {
        // The multiplier runs first and the flat bonus is added after. So 10 earth damage that is
        // also battlewill becomes 120, then 320, or 520 when mastered.
        if (instance.isToggled() && DamageSourceHelper.isEarthDamage(e.getSource())) {
            e.setAmount(e.getAmount() * 12.0F);
            if (isBattlewillDamage(e.getSource(), livingEntity)) {
                float damage = instance.isMastered(livingEntity) ? 400.0F : 200.0F;
                e.setAmount(e.getAmount() + damage);
            }
        }
    }
}
