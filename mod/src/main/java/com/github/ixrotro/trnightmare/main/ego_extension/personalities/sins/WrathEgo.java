/*
 * Drives the Wrath personality: low health, heavy hits and the Rampage effect feed the ego's
 * admiration and animosity, while calm time without Rampage builds animosity. A waitTime counter
 * in the ego tag is the shared state: onTick raises it on each tick without Rampage, and
 * onDamageTaken, onDamageEntity and Rampage ticks reset it to 0. Each tick also sets a magicule
 * regeneration modifier from the current threshold, and incoming damage of certain kinds is scaled
 * by a configured resistance factor.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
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
     * Read once when the class loads and shared by every Wrath ego; DefaultConfig returns this
     * same object.
     */
    public static final NightmarePersonalityConfig.Wrath CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Wrath;

    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance learned, LivingEntity user) {
        // Only Battlewill skills count, and the base class hook is not called here.
        if(learned.getSkill() instanceof Battlewill bW) {
            // Integer division, so a max mastery of 250 gives 2 points and anything under 100
            // gives none.
            egoInstance.increaseSocialPoints(bW.getMaxMastery() / 100);
            egoInstance.gainAdmiration();
        }
    }

    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user, Changeable<Float> amount) {
        // Clamped at 0 so overkill still qualifies; for max health 20, health 6 and 3 damage,
        // projected health is 3, under the limit of 4, so the branch runs.
        float projectedHealth = Math.max(0,user.getHealth()-amount.get());
        // The test uses the damage before the reductions below are applied.
        if(amount.get()>0 && projectedHealth<=user.getMaxHealth()*0.2F) {
            egoInstance.gainAnimosity(egoInstance.getEgo().DefaultConfig().animosityGain());
            egoInstance.getOrCreateTag().putInt("waitTime", 0);
            if(user instanceof ServerPlayer) ((ServerPlayer)user).displayClientMessage(ManasUtils.resolveSpeech(egoInstance, "trnightmare.ego.wrath.speech.damage_taken", "damage_taken").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)),true);
        }
        // Both scalings can apply to one hit: with a factor of 0.5, 10 Insanity damage taken
        // during Rampage becomes 5 and then 2.5.
        if (source.is(TensuraDamageTypes.INSANITY) || source.is(TensuraDamageTypes.MAGICULE_POISON)) {
            amount.set(amount.get() * CONFIG.rampageResistance);
        }
        if(user.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
            amount.set(amount.get() * CONFIG.rampageResistance);
        }
        // Always returns true; only the amount is changed.
        return true;
    }

    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // For a target with 40 max health and a dealtPercentage of 0.25, any hit of 10 or more
        // earns the reward.
        if(amount.get()>=target.getMaxHealth()*CONFIG.dealtPercentage) {
            egoInstance.gainAdmiration(owner);
            egoInstance.getOrCreateTag().putInt("waitTime", 0);
            if(owner instanceof ServerPlayer) ((ServerPlayer)owner).displayClientMessage(ManasUtils.resolveSpeech(egoInstance, "trnightmare.ego.wrath.speech.damage_dealt", "damage_dealt", target.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)),true);
        }
        return true;
    }

    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        AttributeInstance aInsta = user.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if(aInsta!=null) {
            // Reusing one id with addOrReplace keeps a single modifier, updated each tick instead
            // of stacking; ADD_MULTIPLIED_BASE adds threshold times the base, so threshold 2 adds
            // twice the base value.
            aInsta.addOrReplacePermanentModifier(
                    new AttributeModifier(ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "wrath_ego"),
                            egoThreshold(egoInstance, user),
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        MobEffectInstance rampage = user.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        if(rampage!=null) {
            egoInstance.getOrCreateTag().putInt("waitTime", 0);
            egoInstance.gainAdmiration(user);
            egoInstance.increaseSocialPoints(rampage.getAmplifier()+1);
            speak(false, egoInstance, user,5);
        }
        else {
            // Without Rampage the counter climbs by one per tick, and at each multiple of 60 it
            // adds waitTime / 30 animosity: 2 at 60, 4 at 120, 6 at 180, growing until something
            // resets it.
            egoInstance.getOrCreateTag().putInt("waitTime", egoInstance.getOrCreateTag().getInt("waitTime") + 1);
            if(egoInstance.getOrCreateTag().getInt("waitTime")%60==0 && egoInstance.getOrCreateTag().getInt("waitTime")>0)
                egoInstance.gainAnimosity(egoInstance.getOrCreateTag().getInt("waitTime")/30);
        }
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
        // Sleeping raises animosity only at threshold 1 or higher.
        if(egoThreshold(egoInstance, user)>=1)
            egoInstance.gainAnimosity(user);
    }

    /**
     * This and the following overrides only pass through to the base class.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        return super.onKill(egoInstance, instance, source, killed, user);
    }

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
