/*
 * An intrinsic skill that, while toggled, raises the holy damage its owner deals and wears down
 * the armor and shields of targets the owner hits physically or with battlewill. Tuning values are
 * read from the intrinsic skill config on each use, with a default-constructed tune used when the
 * config or its holy section is absent. onTouchEntity and onDamageEntity both use
 * isBattlewillDamage to classify a hit. onTick keeps a tick counter in the instance tag to grant
 * mastery points.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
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

public class HolyMagicReleaseSkill extends Skill {
    /**
     * Shared default tune, used whenever the registry returns no config or no HolyMagicRelease
     * section, so the values come from the tune's own field defaults.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ELEMENTAL_RELEASE =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    /**
     * Looked up on every call rather than cached, so each hit uses whatever the registry holds at
     * that moment.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune elementalReleaseTune() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.HolyMagicRelease != null) ? root.HolyMagicRelease : FALLBACK_ELEMENTAL_RELEASE;
    }

    public HolyMagicReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/holymagicrelease.png");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        // An entity with no race can never toggle the skill.
        if (playerRace != null) {
            // Only Supreme Being, Archangel and Accursed Goddess can toggle this skill.
            return playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SUPREME_BEING))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ARCHANGEL))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ACCURSED_GODDESS));
        }
        return false;

    }

    /**
     * A hit counts as battlewill in either of two cases: the damage source carries a Battlewill
     * skill instance, or the attacker strikes directly with a physical attack while under Aura
     * Sword or Ogre Guillotine.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance instance = damageSource.tensura$getAbilityInstance();
            if (instance != null && instance.getSkill() instanceof Battlewill) {
                return true;
            }
        }
        // Requiring the attacker to be the direct entity excludes projectiles, whose direct entity
        // is the projectile itself.
        if (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source)) {
            if (attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is broader than isBattlewillDamage, because any direct physical hit by the attacker
     * qualifies even without the two effects.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        return isBattlewillDamage(source, attacker) || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(source, owner)) {
            // Damages the target's armor and held shields; items at or above the EP threshold are spared.
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = elementalReleaseTune();
            // The Math.max floor makes weak hits count as at least one damage unit before scaling.
            // With a divisor of 10 and a base multiplier of 2, a 5-damage hit gives max(1, 0.5) *
            // 2 = 2, and a 30-damage hit gives 3 * 2 = 6, truncated to an int.
            int durabilityBreak = (int) (Math.max(1.0f, amount.get() / tune.durabilityFromDamageDivisor) * (float) tune.durabilityBreakBaseMultiplier);
            // The mastery multiplier is applied after truncation, as an integer multiply.
            if (instance.isMastered(owner)) {
                durabilityBreak *= tune.durabilityMasterMultiplier;
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Every non-hand slot is processed, while a hand slot is processed only when it
                // holds a shield.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    // The stack's custom data is copied into a tag to read the EP value. A stack
                    // with no custom data defaults to an empty tag, so it is treated as having no
                    // EP.
                    CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // Items with no EP entry, or with EP below the threshold, take the durability
                    // damage.
                    if (!stackTag.contains("EP") || stackTag.getDouble("EP") < tune.itemEpBypassThreshold) {
                        slotStack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }
        }
        // Returns true on every path, whether or not any equipment was damaged.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // A missing counter reads as 0, so the first active tick grants mastery. After that,
        // mastery is granted on ticks 6, 12, 18 and so on, because the counter only increases
        // after the check.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The multiplier is applied before the flat battlewill bonus, so the bonus is not scaled.
        // For example, 10 damage with a 1.5 multiplier and a bonus of 4 becomes 15 + 4 = 19.
        if (instance.isToggled() && TensuraDamageHelper.isHoly(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = elementalReleaseTune();
            amount.set(amount.get() * tune.elementDamageMultiplier);
            if (isBattlewillDamage(source, owner)) {
                float damage = instance.isMastered(owner) ? tune.battlewillFlatBonusMastered : tune.battlewillFlatBonus;
                amount.set(amount.get() + damage);
            }
        }
        return true;
    }
}
