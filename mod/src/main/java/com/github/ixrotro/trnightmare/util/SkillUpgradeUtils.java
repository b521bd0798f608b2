/*
 * Supports a "Handled" upgrade for a fixed set of skills and the altered behaviour those skills
 * gain. handlerList and replaceSubSkill decide which learned skills qualify and flip a
 * per-instance "Handled" flag. The nested methods carry out the altered Cook, Guardian and Hero
 * Haki effects when called from skill events. Tuning values are fetched through ConfigRegistry on
 * each call rather than held in fields.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareHandlerSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class SkillUpgradeUtils {
    private static NightmareUniqueSkillConfig.Handler handlerConfig(){ return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Handler; };

    private static NightmareHandlerSkillConfig handlerSkillConfig(){ return ConfigRegistry.getConfig(NightmareHandlerSkillConfig.class); };

    public static NightmareHandlerSkillConfig.AlteredCook cookConfig(){ return handlerSkillConfig().AlteredCook; }

    public static NightmareHandlerSkillConfig.AlteredGuardian guardianConfig(){ return handlerSkillConfig().AlteredGuardian; }

    public static NightmareHandlerSkillConfig.AlteredGravity gravityConfig(){ return handlerSkillConfig().AlteredGravity; }

    /**
     * Builds the list of the player's learned skills that appear both in the handler config's
     * allowedSkills and in upgradableSkills. A skill missing from either is left out, and an empty
     * list means nothing qualifies; order follows the learned-skill collection.
     */
    public static List<ResourceLocation> handlerList(ManasSkillInstance instance, Player player) {
        List<ResourceLocation> skillList = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).map(ManasSkill::getRegistryName).toList();

        List<ResourceLocation> list = new ArrayList<>();

        for (ResourceLocation skill : skillList) {
            // allowedSkills holds strings, so each id is compared in its "namespace:path" toString
            // form.
            if (handlerConfig().allowedSkills.contains(skill.toString()) && upgradableSkills().contains(skill)) {
                list.add(skill);
            }
        }

        return list;
    }

    /**
     * Returns a fresh list of the seven skill ids eligible for a handled upgrade, each parsed from
     * a "namespace:path" string split at the colon.
     */
    public static List<ResourceLocation> upgradableSkills(){
        List<ResourceLocation> list = new ArrayList<>();
        List<String> locations = List.of("tensura:cook", "trnightmare:ideal", "trnightmare:avalon", "trnightmare:concentrator", "tensura:gravity_field", "tensura:water_blade", "tensura:hero_haki");
        char main = ':';
        for (String string : locations){
            list.add(ResourceLocation.bySeparator(string, main));
        }
        return list;
    }

    /**
     * Flips the instance's "Handled" boolean and returns true, but only for an upgradable skill
     * the entity has mastered; otherwise nothing changes and false is returned. Calling it twice
     * restores the original state.
     */
    public static boolean replaceSubSkill(ManasSkillInstance skill, LivingEntity livingEntity){
        if (!upgradableSkills().contains(skill.getSkill().getRegistryName())){
            return false;
        }
        if (!skill.isMastered(livingEntity)){
            return false;
        }

        skill.getOrCreateTag().putBoolean("Handled", !skill.getOrCreateTag().getBoolean("Handled"));
        // Marks the instance as changed so the edited tag is treated as state to persist.
        skill.markDirty();
        return true;
    }

    /**
     * Id of the modifier altered Cook places on the target's max spiritual health; one fixed id
     * lets each new hit replace the earlier modifier instead of stacking another.
     */
    public static final ResourceLocation ALTERED_COOK = ResourceLocation.fromNamespaceAndPath("trnightmare", "altered_cook");

    public class newSubSkills{
        /**
         * Acts only when the tag has ChaoticFateActivated, mode 0 is off cooldown and the energy
         * check for magiculeCostFate passes. It then lowers the target's max spiritual health,
         * adds mastery, starts the cooldown and plays a debuff sound.
         */
        public static boolean alteredCook(ManasSkillInstance instance, LivingEntity livingEntity, LivingEntity target, DamageSource source, Changeable<Float> amount){ //Returns true if it shouldn't change damage
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.getBoolean("ChaoticFateActivated")){
                if (instance.onCoolDown(0)){
                    return true;
                } else {
                    if (!EnergyHelper.isOutOfEnergy(livingEntity, 0, cookConfig().magiculeCostFate)){
                        // A target without the max spiritual health attribute cannot be affected,
                        // so the hit is passed through unchanged.
                        AttributeInstance soul = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                        if (soul == null){
                            return true;
                        }
                        double damageAmount = amount.get();

                        // The earlier modifier's amount is negative, so subtracting it adds the
                        // built-up reduction back in. With hpReducedMultiplier 0.5, a hit of 10
                        // sets -5; the next hit of 10 gives 10 - (-5) = 15 and replaces it with
                        // -7.5.
                        AttributeModifier chefModifier = soul.getModifier(ALTERED_COOK);
                        if (chefModifier != null) {
                            damageAmount -= chefModifier.amount();
                        }

                        // Math.min with 0 keeps the modifier from raising the attribute if the
                        // computed amount turns positive.
                        AttributeModifier attributemodifier = new AttributeModifier(ALTERED_COOK, Math.min(0, damageAmount * cookConfig().hpReducedMultiplier * -1.0), AttributeModifier.Operation.ADD_VALUE);

                        soul.removeModifier(attributemodifier);
                        soul.addOrReplacePermanentModifier(attributemodifier);

                        // Once the modifiers bring max spiritual health to zero or below, the
                        // target takes a direct spiritual hit of 100 from the caster.
                        if (soul.getValue() <= 0.0){
                            TensuraDamageHelper.directSpiritualHurt(target, livingEntity, 100F);
                        }

                        instance.addMasteryPoint(livingEntity);
                        // The cooldown is set on mode 0, the same mode checked above, so it gates
                        // the next activation.
                        instance.setCoolDown(cookConfig().fateCooldown, 0);
                        livingEntity.level().playSound(null, target.blockPosition(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.AMBIENT, 0.5F, 1F);

                        return true;
                    }
                }
            }
            return true;
        }

        /**
         * When toggled, it may reflect an attack. Hits with a Tensura barrier bypass level of 2 or
         * more are ignored. Otherwise a living attacker has reflectChance percent odds of taking
         * amount times reflectMultiplier through the same source, in which case false is returned.
         */
        public static boolean alteredGuardian(ManasSkillInstance instance, LivingEntity livingEntity, DamageSource source, float amount){ //Returns true if it shouldn't do anything
            if (instance.isToggled()) {
                if (source instanceof TensuraDamageSource tSource && tSource.tensura$getBarrierBypassLevel() >= 2) return true;

                Entity sourceEntity = source.getEntity();
                if (instance.isToggled() && sourceEntity instanceof LivingEntity source2) {
                    // reflectChance is a percentage: 25 becomes 0.25, and the roll passes when the
                    // random float in [0,1) is at or below it.
                    if (livingEntity.getRandom().nextFloat() <= guardianConfig().reflectChance / 100.0F) {
                        source2.hurt(source, (float) (amount * guardianConfig().reflectMultiplier));
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Toggles Haki Coat. If it is absent and the energy check for this mode passes, the effect
         * is applied; if it is present, it is removed with no energy check.
         */
        public static void alteredHeroHaki(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode){
            if (!livingEntity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT))) {
                if (EnergyHelper.isOutOfEnergy(livingEntity, instance, mode)) {
                    return;
                }

                // coatDuration is in seconds times 20 ticks, so 30 gives 600 ticks. The effect is
                // non-ambient, with particles and icon hidden.
                livingEntity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), handlerSkillConfig().AlteredHero.coatDuration * 20, 0, false, false, false));

                livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            } else {
                livingEntity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT));
            }
        }
    }
}
