/*
 * Applies the combat effects of a toggled intrinsic skill. While the skill is toggled and the
 * owner lands a qualifying hit, onTouchEntity wears down the target's gear, and onTakenDamage
 * rescales the earth damage the owner receives. onTick counts ticks in the instance tag and grants
 * mastery every sixth one. Each effect reads its tuning through er() at call time, and
 * isBattlewillDamage classifies damage for both hit paths.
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

/**
 * Intrinsic skill for the Axolotl Steel Spirit Dragon race. Its effects read the per-entity toggle
 * state of the instance.
 */
public class SteelKiReleaseSkill extends Skill {
    /** Used only if the config is missing. */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    /**
     * Reads the config on every call, so each hit uses whatever the registry holds at that moment.
     * A missing config or a missing SteelKiRelease section yields the shared FALLBACK_ER defaults.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.SteelKiRelease == null) {
            return FALLBACK_ER;
        }
        return root.SteelKiRelease;
    }

    public SteelKiReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/steelkirelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only an entity whose race equals the registered Axolotl Steel Spirit Dragon race may
        // toggle the skill. A null race or any other race returns false.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null) {
            if (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts two cases as battlewill. The first is Tensura damage whose ability instance holds a
     * Battlewill skill, whatever its source. The second is a direct physical hit while the
     * attacker has the Aura Sword or Ogre Guillotine effect.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource tensuraDamageSource) {
            ManasSkillInstance abi = tensuraDamageSource.tensura$getAbilityInstance();
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }

        // The double negation reduces to two conditions: the direct entity is the attacker and the
        // attack is physical. A projectile or an indirect source falls through to false.
        if (!(source.getDirectEntity() != attacker ||
                !TensuraDamageHelper.isPhysicalAttack(source))) {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD))
                    || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    /**
     * Accepts any direct physical hit by the attacker, with or without effects, so only
     * ability-based battlewill damage extends this beyond direct hits.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        return isBattlewillDamage(source, attacker)
                || (source.getDirectEntity() == attacker &&
                TensuraDamageHelper.isPhysicalAttack(source));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && this.isDamagePhysicalOrBattlewill(source, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // Damage below the divisor still counts as one unit, and the int cast truncates the
            // product. Example with divisor 10 and base multiplier 3: 25 damage gives 2.5 * 3 =
            // 7.5, which casts to 7, and 4 damage gives 1 * 3 = 3.
            int durabilityBreak = (int) (Math.max(1.0F, amount.get() / tune.durabilityFromDamageDivisor)
                    * tune.durabilityBreakBaseMultiplier);
            if (instance.isMastered(owner)) {
                durabilityBreak *= tune.durabilityMasterMultiplier;
            }


            for(EquipmentSlot slot : EquipmentSlot.values()) {
                // Every non-hand slot is worn down, but a hand slot only when it holds a shield,
                // so weapons and tools in hand are spared.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack stack = target.getItemBySlot(slot);
                    CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // Items with no EP value in their custom data always take damage, and those
                    // with EP at or above itemEpBypassThreshold are spared.
                    if (!tag.contains("EP") || tag.getDouble("EP") < tune.itemEpBypassThreshold) {
                        stack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }
        }

        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // getInt yields 0 when the key is absent, so mastery comes on the first tick, then on
        // ticks 6, 12, 18 and so on. Nothing resets the counter, so it carries over between
        // toggles.
        int time = tag.getInt("activatedTimes");
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity living, DamageSource source, Changeable<Float> amount) {
        // The element multiplier needs only this entity's instance to be toggled. The flat bonus
        // below also needs battlewill damage.
        if (instance.isToggled() && TensuraDamageHelper.isEarthDamage(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // The multiplier is applied before the flat bonus, so the bonus is never scaled. For
            // example, 10 earth damage with multiplier 0.5 and flat bonus 2 ends at 10 * 0.5 + 2 =
            // 7.
            amount.set(amount.get() * tune.elementDamageMultiplier);
            if (isBattlewillDamage(source, living)) {
                float flat = instance.isMastered(living)
                        ? tune.battlewillFlatBonusMastered
                        : tune.battlewillFlatBonus;
                amount.set(amount.get() + flat);
            }
        }

        return true;
    }
}
