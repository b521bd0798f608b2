/*
 * Provides a toggleable release for the fire salamander races that boosts the holder's fire damage
 * and wears down the gear of entities touched by the holder's physical or battlewill hits. Tuning
 * values come from the FireKiRelease section of the intrinsic skill config, which is read on each
 * use, with defaults when that section is absent. While toggled, each tick advances a counter
 * stored in the skill instance that grants mastery, and mastery raises both the durability damage
 * and the battlewill bonus.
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
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;

public class FireKiReleaseSkill extends Skill {
    /**
     * Default tuning, used when no config or FireKiRelease section is loaded.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    /**
     * The config is looked up on every call, so a reloaded config takes effect without restarting
     * the skill.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.FireKiRelease != null ? root.FireKiRelease : FALLBACK_ER;
    }

    public FireKiReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/firekirelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Only the fire spirit and fire dragon salamander races can toggle this skill, and an
        // entity without a race cannot.
        if (!RaceAPI.getRaceFrom(livingEntity).getRace().isEmpty()) {
            if (RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace().equals(NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get())
                    || RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace().equals(NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get())) {

            } else return false;
        } else return false;

        return true;
    }

    // Battlewill = TensuraDamageSource tagged with a Battlewill skill instance
    // OR direct physical attack damage while Aura Sword or Ogre Guillotine is active.
    public static boolean isBattlewillDamage(DamageSource damage, LivingEntity livingEntity) {
        // Damage from any skill whose type is Battlewill counts, whoever deals it.
        if (damage instanceof TensuraDamageSource tds) {
            ManasSkillInstance src = tds.tensura$getAbilityInstance();
            if (src != null && src.getSkill() instanceof Battlewill) return true;
        }
        if (damage.getDirectEntity() == livingEntity && TensuraDamageHelper.isPhysicalAttack(damage)) {
            return livingEntity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD))
                    || livingEntity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    /**
     * Widens the battlewill test to any physical attack whose direct entity is the given entity,
     * even without an aura effect active.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource damage, LivingEntity livingEntity) {
        return isBattlewillDamage(damage, livingEntity)
                || (damage.getDirectEntity() == livingEntity
                    && TensuraDamageHelper.isPhysicalAttack(damage));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity attacker, DamageSource damageSource, Changeable<Float> damage) {
        // The check runs against the owner, so only hits the owner delivers directly, or
        // battlewill damage, wear down the attacker's gear.
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(damageSource, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // Durability loss is the damage over the divisor, floored at 1, times the base
            // multiplier, then truncated. For example, 30 damage with a divisor of 10 and base 2
            // gives 6. Damage below the divisor still counts as 1 before the multiplier.
            int hurt = (int) ((Math.max(1, damage.get() / tune.durabilityFromDamageDivisor)) * tune.durabilityBreakBaseMultiplier);

            if (instance.isMastered(owner)) {
                hurt *= tune.durabilityMasterMultiplier;
            }

            for(EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
                // Armor slots are always hit, but hand slots are hit only when they hold a shield,
                // so weapons are spared.
                if (!equipmentSlot.getType().equals(EquipmentSlot.Type.HAND) || attacker.getItemBySlot(equipmentSlot).getItem() instanceof ShieldItem) {
                    CompoundTag tag = attacker.getItemBySlot(equipmentSlot).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // An item whose custom data has an EP value at or above the threshold is
                    // spared, while items with no EP entry are always damaged.
                    if (!tag.contains("EP") || tag.getDouble("EP") < tune.itemEpBypassThreshold) {
                        attacker.getItemBySlot(equipmentSlot).hurtAndBreak(hurt, attacker, equipmentSlot);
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
        // The counter lives in the instance's tag, so it persists with the skill instance, and a
        // missing key reads as 0.
        CompoundTag tag = instance.getOrCreateTag();
        int i = tag.getInt("activatedTimes");
        // Mastery is added on counts 0, 6, 12 and so on, which is once every six toggled ticks,
        // starting with the first.
        if (i % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", i + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingEntity target, DamageSource damageSource, Changeable<Float> damage) {
        // Only fire damage is boosted, so the battlewill bonus below applies only to damage that
        // is both fire and battlewill.
        if (instance.isToggled() && TensuraDamageHelper.isFireDamage(damageSource)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // The multiplier is applied before the flat bonus. For example, 10 damage at 1.5 then
            // plus 5 gives 20, not the 22.5 that the reverse order would give.
            damage.set((float) damage.get() * tune.elementDamageMultiplier);

            if (instance.isToggled() && isBattlewillDamage(damageSource, livingEntity)) {
                if (instance.isMastered(livingEntity)) {
                    damage.set((float) damage.get() + tune.battlewillFlatBonusMastered);
                } else {
                    damage.set((float) damage.get() + tune.battlewillFlatBonus);
                }
            }
        }
        return true;
    }
}
