/*
 * Defines an intrinsic skill whose toggle, allowed only for three listed races, adds thought
 * acceleration and strengthens the holder's attacks. While toggled, onTouchEntity wears down the
 * target's armor and shields on physical or Battle Will hits, onDamageEntity multiplies holy
 * damage and adds a flat bonus for Battle Will, and onTick grants a mastery point every sixth
 * tick. Both damage paths share the static isBattlewillDamage check.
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

public class HolyMagicReleaseSkill extends Skill {
    public HolyMagicReleaseSkill() {
        super(SkillType.INTRINSIC);
    }


    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/holymagicrelease.png");
    }


    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        Race playerRace = TensuraPlayerCapability.getRace(living);
        // A null race returns false; otherwise the race must equal one of the three registry
        // entries.
        if (playerRace != null && (
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SUPREME_BEING)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ARCHANGEL)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ACCURSED_GODDESS))
            ))
        {
            return true;
        }
        return false;
    }


    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Uses the same thought acceleration toggle as HellblazeSkill, switched on here and off in
        // onToggleOff.
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, HeavenlyKingSkill.ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, HeavenlyKingSkill.ACCELERATION, false);
    }

    /**
     * Checks if the given damage source is from a Battle Will attack.
     *
     * @param source   The DamageSource to check
     * @param attacker The entity that might be attacking
     * @return true if the source is from Battle Will, false otherwise
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        // Case 1: Damage directly comes from a TensuraDamageSource with skill attached
        if (source instanceof TensuraDamageSource tensuraDamageSource) {
            // A Tensura source with no skill attached falls through to the melee check below.
            if (tensuraDamageSource.getSkill() != null &&
                    tensuraDamageSource.getSkill().getSkill() instanceof Battewill) {
                return true;
            }
        }

        // Case 2: Battle Will applied status effects during melee attack
        if (source.m_7640_() == attacker && DamageSourceHelper.isPhysicalAttack(source)) {
            // Without either effect active, a direct physical hit does not count as Battle Will
            // here.
            return attacker.m_21023_(TensuraMobEffects.AURA_SWORD.get())
                    || attacker.m_21023_(TensuraMobEffects.OGRE_GUILLOTINE.get());
        }

        return false;
    }

    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        // Because && binds tighter than ||, this is true for Battle Will damage or for any
        // physical attack whose direct source is the holder, whether or not a Battle Will effect
        // is active.
        return isBattlewillDamage(source, attacker) || source.m_7640_() == attacker && DamageSourceHelper.isPhysicalAttack(source);
    }

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent event) {
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(event.getSource(), living)) {
            LivingEntity entity = event.getEntity();

            // The cast applies to the clamped quotient before the multiplication by 4, so any hit
            // below 12 damage wears 4 points; for example, 30 damage gives 5 times 4, which is 20,
            // or 40 if mastered.
            int durabilityBreak = (int) Math.max(1F, event.getAmount() / 6F)*4;
            if (instance.isMastered(living)) {
                 durabilityBreak = durabilityBreak*2;
            }

            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Armor slots are always worn down, but hand slots only when the held item can
                // block like a shield.
                if (!slot.m_20743_().equals(EquipmentSlot.Type.HAND) || entity.m_6844_(slot).canPerformAction(ToolActions.SHIELD_BLOCK)) {
                    ItemStack slotStack = entity.m_6844_(slot);
                    // Items with no tag are damaged; tagged items are spared only when their EP
                    // value is 1000000 or more.
                    if (slotStack.m_41783_() == null || slotStack.m_41783_().m_128459_("EP") < 1000000) {
                        slotStack.m_41622_(durabilityBreak, entity, (living1) -> living1.m_21166_(slot));
                    }
                }
            }
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        return instance.isToggled();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.m_128451_("activatedTimes");
        // The counter starts at 0, so points land on ticks 0, 6, 12 and so on. It is stored in the
        // tag and is not reset by toggling off.
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.m_128405_("activatedTimes", time + 1);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        if (instance.isToggled() && DamageSourceHelper.isHoly(event.getSource())) {
            // Holy damage is multiplied by 12 first and the Battle Will bonus is added afterward,
            // so the bonus is not multiplied; for example, 10 becomes 120, then 320 unmastered or
            // 520 mastered.
            event.setAmount(event.getAmount() * 12F);

            // Flat bonus when the skill is toggled and this is Battle Will damage
            if (isBattlewillDamage(event.getSource(), attacker)) {
                float sacredTechniqueBonus = instance.isMastered(attacker) ? 400F : 200F;
                event.setAmount(event.getAmount() + sacredTechniqueBonus);
            }
        }
    }
}
