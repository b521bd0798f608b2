/*
 * While toggled, holy damage is multiplied, battlewill hits get a flat bonus on top, and physical
 * or battlewill touches wear down the target's armour and shields. Only the three listed races can
 * toggle it, and settings come from the HolyMagicRelease section through er(). A tick counter
 * awards mastery every sixth tick while the skill is on.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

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

/**
 * Toggled skill that boosts holy damage, adds a flat bonus to holy battlewill hits and wears down
 * the target's equipment on touch.
 */
public class HolyMagicReleaseSkill extends Skill {

    /**
     * Default tuning used when the config registry has no root or no HolyMagicRelease section.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.HolyMagicRelease == null) {
            return FALLBACK_ER;
        }
        return root.HolyMagicRelease;
    }

    public HolyMagicReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/holymagicrelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A null race means the player cannot toggle the skill.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        return playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SUPREME_BEING)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ARCHANGEL)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ACCURSED_GODDESS)));
    }

    /**
     * Counts as battlewill if the damage source carries a Battlewill ability instance. Otherwise
     * the hit must be a direct physical attack by the attacker while it has Aura Sword or Ogre
     * Guillotine active.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance abi = damageSource.tensura$getAbilityInstance();
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }

        if (source.getDirectEntity() != attacker || !TensuraDamageHelper.isPhysicalAttack(source)) {
            return false;
        } else {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
    }

    /**
     * A broader test than isBattlewillDamage: any direct physical hit by the attacker also passes.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        return isBattlewillDamage(source, attacker) || source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source);
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(source, entity)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // With divisor 10 and base multiplier 2, a 30-damage hit gives max(1, 3) × 2 = 6, and
            // a 5-damage hit gives max(1, 0.5) × 2 = 2. The int cast truncates any fraction.
            int durabilityBreak = (int) (Math.max(1.0F, amount.get() / tune.durabilityFromDamageDivisor) * tune.durabilityBreakBaseMultiplier);
            if (instance.isMastered(entity)) {
                durabilityBreak *= tune.durabilityMasterMultiplier;
            }

            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Every non-hand slot is worn down, but a hand slot only when it holds a shield.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    // Reads a copy of the custom data only to look for an EP value. Items whose EP
                    // is at or above itemEpBypassThreshold take no damage.
                    CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    if (!stackTag.contains("EP") || stackTag.getDouble("EP") < tune.itemEpBypassThreshold) {
                        slotStack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }
        }

        // Returns true whether or not any gear was damaged.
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
        // With the counter starting at 0, ticks 0, 6 and 12 each add a mastery point.
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && TensuraDamageHelper.isHoly(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // The multiplier is applied before the flat bonus, so the bonus is not scaled. With 10
            // damage, a multiplier of 1.5 and a bonus of 4, the hit becomes 15 + 4 = 19.
            amount.set(amount.get() * tune.elementDamageMultiplier);
            if (instance.isToggled() && isBattlewillDamage(source, entity)) {
                // Only holy damage that also counts as battlewill reaches this bonus, because the
                // whole block is already limited to holy sources.
                float damage = instance.isMastered(entity) ? tune.battlewillFlatBonusMastered : tune.battlewillFlatBonus;
                amount.set(amount.get() + damage);
            }
        }

        return true;
    }
}
