/*
 * An intrinsic skill that only four demon-line races may toggle. While it is on, it multiplies
 * dark damage the owner deals and adds a flat bonus when that damage also counts as battlewill.
 * Physical or battlewill contact wears down the target's armor and shields, and a mastery point is
 * earned every six active ticks. Each hook reads its numbers through er(), which falls back to a
 * default ElementalReleaseTune when the config or its DarkMagicRelease section is missing.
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

public class DarkMagicReleaseSkill extends Skill {

    /**
     * Default settings that er() returns when no DarkMagicRelease config is present.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER = new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    public DarkMagicReleaseSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.DarkMagicRelease != null) ? root.DarkMagicRelease : FALLBACK_ER;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/darkmagicrelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null) {
            // Only these four races may toggle the skill; a null race gives false.
            if (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ROYAL_DEMON)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Tensura source carrying a Battlewill ability instance counts at once. Otherwise, Tensura
     * source or not, a direct physical hit counts only while the attacker has Aura Sword or Ogre
     * Guillotine.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance abi = damageSource.tensura$getAbilityInstance();
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }
        if (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source)) {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        return isBattlewillDamage(source, attacker) ||
                source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source);
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && this.isDamagePhysicalOrBattlewill(source, entity)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune t = er();
            // The product is cut to an int after multiplying. For example, 25 damage with divisor
            // 10 and base 2 gives (int)(2.5 × 2) = 5, and a 3-damage hit still yields the floor of
            // 1 × 2 = 2.
            int durabilityBreak = (int) (Math.max(1.0F, amount.get() / t.durabilityFromDamageDivisor) * t.durabilityBreakBaseMultiplier);
            if (instance.isMastered(entity)) {
                durabilityBreak *= t.durabilityMasterMultiplier;
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Hand slots are worn only when they hold a shield; all other slots qualify.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    CustomData customData = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
                    CompoundTag stackTag = customData.copyTag();
                    // Items with no EP entry, or with EP below the bypass threshold, take the
                    // wear; items at or above it are spared.
                    if (!stackTag.contains("EP") || stackTag.getDouble("EP") < t.itemEpBypassThreshold) {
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
        // Nothing here drains aura or turns the skill off; it only counts active ticks and grants
        // a mastery point on values 0, 6, 12 and so on.
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only dark-typed damage dealt while toggled is changed; other damage passes through
        // unchanged, and the method always returns true.
        if (instance.isToggled() && TensuraDamageHelper.isDarkDamage(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune t = er();
            // The multiplier applies first, then the flat bonus; for example, 20 dark damage with
            // multiplier 1.5 and a battlewill bonus of 5 gives 20 × 1.5 + 5 = 35.
            float newDamage = amount.get() * t.elementDamageMultiplier;
            if (instance.isToggled() && isBattlewillDamage(source, owner)) {
                newDamage += instance.isMastered(owner) ? t.battlewillFlatBonusMastered : t.battlewillFlatBonus;
            }
            amount.set(newDamage);
        }
        return true;
    }
}
