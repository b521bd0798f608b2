/*
 * Provides a toggleable release for the poison salamander races that boosts the holder's poison
 * damage and wears down the gear of entities touched by the holder's physical or battlewill hits.
 * Tuning comes from the PoisonKiRelease section of the intrinsic skill config, read on each use,
 * with defaults when that section is absent. While toggled, a per-instance tick counter grants
 * mastery, and mastery increases both the durability loss and the flat battlewill bonus.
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

public class PoisonKiReleaseSkill extends Skill {
    /**
     * Default tuning, used when no config or PoisonKiRelease section is loaded.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    /**
     * The config is looked up on every call, so config changes apply on the next hit or damage
     * event.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.PoisonKiRelease != null ? root.PoisonKiRelease : FALLBACK_ER;
    }

    public PoisonKiReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/poisonkirelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Only the poison spirit and poison dragon salamander races can toggle this skill, and an
        // entity without a race cannot.
        if (!RaceAPI.getRaceFrom(livingEntity).getRace().isEmpty()) {
            if (RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace().equals(NeoNightmareRaces.SALAMANDER_POISON_SPIRIT.get())
                    || RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace().equals(NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get())) {

            } else return false;
        } else return false;

        return true;
    }

    // See FireKiReleaseSkill.isBattlewillDamage for the full source list.
    public static boolean isBattlewillDamage(DamageSource damage, LivingEntity livingEntity) {
        // Any damage from a skill whose type is Battlewill counts, regardless of which entity
        // dealt it.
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
     * Also accepts any plain physical attack whose direct entity is the given entity, without
     * requiring an aura effect.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource damage, LivingEntity livingEntity) {
        return isBattlewillDamage(damage, livingEntity)
                || (damage.getDirectEntity() == livingEntity
                    && TensuraDamageHelper.isPhysicalAttack(damage));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity attacker, DamageSource damageSource, Changeable<Float> damage) {
        // The damage must be delivered directly by the owner, or come from battlewill, before the
        // attacker's equipment is worn down.
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(damageSource, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // Durability loss is the damage over the divisor, floored at 1, times the base
            // multiplier, then truncated to int. For example, 5 damage with a divisor of 10 still
            // counts as 1, so base 3 gives 3.
            int hurt = (int) ((Math.max(1, damage.get() / tune.durabilityFromDamageDivisor)) * tune.durabilityBreakBaseMultiplier);

            if (instance.isMastered(owner)) {
                hurt *= tune.durabilityMasterMultiplier;
            }

            for(EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
                // Every armor slot is considered, but a hand slot only counts when it holds a
                // shield.
                if (!equipmentSlot.getType().equals(EquipmentSlot.Type.HAND) || attacker.getItemBySlot(equipmentSlot).getItem() instanceof ShieldItem) {
                    CompoundTag tag = attacker.getItemBySlot(equipmentSlot).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // Items tagged with an EP value at or above the bypass threshold keep their
                    // durability, while untagged items are always damaged.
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
        // The counter is stored on the skill instance and starts at 0 when the key is missing, and
        // it only advances while toggled because canTick gates onTick.
        CompoundTag tag = instance.getOrCreateTag();
        int i = tag.getInt("activatedTimes");
        // Grants mastery on the 1st, 7th, 13th and later toggled ticks, which is once every six
        // ticks.
        if (i % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", i + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingEntity target, DamageSource damageSource, Changeable<Float> damage) {
        // Only poison damage is scaled, and the battlewill bonus is nested inside, so non-poison
        // battlewill hits get no bonus.
        if (instance.isToggled() && TensuraDamageHelper.isPoison(damageSource)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // Multiplying first and adding the flat bonus afterwards keeps the bonus unscaled. For
            // example, 8 damage at 2.0 plus 4 gives 20.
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
