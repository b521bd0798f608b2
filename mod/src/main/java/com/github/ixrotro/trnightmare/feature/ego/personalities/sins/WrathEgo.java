/*
 * An ego personality that rewards violence and punishes calm through a "waitTime" counter kept in
 * the instance's tag. Dropping to low health, dealing a heavy hit and having Rampage active each
 * reset the counter to 0, while every tick without Rampage increments it and every 60 ticks adds
 * animosity that grows with the wait. It also cuts insanity, magicule poison and Rampage-time
 * damage by rampageResistance. On each tick it sets a magicule regeneration modifier from
 * egoThreshold. The overrides after onKill only delegate to Ego.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.EgoVoice;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class WrathEgo extends Ego {
    /**
     * Resolved once when the class loads; DefaultConfig returns this same object, so the per-ego
     * config and the Wrath-specific fields share one source.
     */
    public static final NightmarePersonalityConfig.Wrath CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Wrath;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance learned, LivingEntity user) {
        if(learned.getSkill() instanceof Battlewill battlewill) {
            // The desire gain scales with the battlewill's max mastery in steps of 100, floored at
            // 1: a max mastery of 250 gives 2, and 50 gives 1.
            EgoDesires.satisfy(egoInstance, user, EgoDesires.BATTLEWILL, Math.max(1, battlewill.getMaxMastery() / 100));
            egoInstance.gainAdmiration();
        }
    }

    @Override
    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user, Changeable<Float> amount) {
        // Clamped at 0 so an overkill hit still compares as zero health.
        float healthAfterDamage = Math.max(0,user.getHealth() - amount.get());
        // Triggers only for positive damage leaving 20% of max health or less: with max health 20,
        // health 10 and a 7 damage hit, 3 is at most 4, so it fires.
        if(amount.get() > 0 && healthAfterDamage <= user.getMaxHealth() * 0.2f) {
            egoInstance.gainAnimosity(egoInstance.getEgo().DefaultConfig().animosityGain());
            egoInstance.getOrCreateTag().putInt("waitTime", 0);
            if(user instanceof ServerPlayer serverPlayer)
                EgoVoice.say(serverPlayer, egoInstance, ManasUtils.resolveSpeech(egoInstance, "trnightmare.ego.wrath.speech.damage_taken","damage_taken").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)));
        }
        // The two reductions stack: insanity damage taken while under Rampage is multiplied twice,
        // so a rampageResistance of 0.5 leaves a quarter.
        if(source.is(TensuraDamageTypes.INSANITY) || source.is(TensuraDamageTypes.MAGICULE_POISON))
            amount.set(amount.get() * CONFIG.rampageResistance);

        if(user.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE)))
            amount.set(amount.get() * CONFIG.rampageResistance);
        return true;
    }

    @Override
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // A hit counts as heavy when it reaches dealtPercentage of the target's max health: with
        // 0.3 and a 40 max health target, 12 or more qualifies.
        if(amount.get() >= target.getMaxHealth() * CONFIG.dealtPercentage) {
            egoInstance.gainAdmiration(owner);
            egoInstance.getOrCreateTag().putInt("waitTime", 0);
            if(owner instanceof ServerPlayer serverPlayer)
                EgoVoice.say(serverPlayer, egoInstance, ManasUtils.resolveSpeech(egoInstance, "trnightmare.ego.wrath.speech.damage_dealt","damage_dealt",target.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)));
        }
        return true;
    }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        AttributeInstance magicule = user.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if(magicule != null) {
            // Reusing the same id replaces the previous modifier each tick instead of stacking;
            // ADD_MULTIPLIED_BASE adds egoThreshold times the base regeneration.
            magicule.addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare","wrath_ego"), egoThreshold(egoInstance, user), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        MobEffectInstance rampage =user.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        if(rampage != null) {
            egoInstance.getOrCreateTag().putInt("waitTime", 0);
            egoInstance.gainAdmiration(user);
            // Rampage amplifiers start at 0, so the +1 makes even the weakest Rampage satisfy the
            // desire by 1.
            EgoDesires.satisfy(egoInstance, user, EgoDesires.RAMPAGE, rampage.getAmplifier() + 1);
            speak(false, egoInstance, user,5);
        } else {
            // The counter only rises while Rampage is absent and is reset to 0 by this method,
            // onDamageTaken and onDamageEntity.
            egoInstance.getOrCreateTag().putInt("waitTime", egoInstance.getOrCreateTag().getInt("waitTime") + 1);
            // The > 0 check excludes 0, since 0 % 60 is also 0; at 60 ticks animosity rises by 2,
            // at 120 by 4, and so on.
            if(egoInstance.getOrCreateTag().getInt("waitTime") % 60 == 0 && egoInstance.getOrCreateTag().getInt("waitTime") > 0) {
                egoInstance.gainAnimosity(egoInstance.getOrCreateTag().getInt("waitTime") / 30);
            }
        }
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
        // Sleeping angers the ego only once egoThreshold reaches 1.
        if(egoThreshold(egoInstance, user) >= 1)
            egoInstance.gainAnimosity(user);
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        // Vengeance is satisfied only when the killed entity is the one that last hurt the user.
        if(user.getLastHurtByMob() == killed) {
            EgoDesires.satisfy(egoInstance, user, EgoDesires.VENGEANCE);
        }
        return super.onKill(egoInstance, instance, source, killed, user);
    }

    /**
     * This and the remaining overrides only delegate to Ego and add no Wrath-specific behaviour.
     */
    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return super.onDeath(egoInstance, instance, source, user);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(egoInstance, instance, source, subordinate);
    }

    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onRespawn(egoInstance, instance, user);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(egoInstance, instance, user, level);
    }
}
