/*
 * Gives the gluttony personality its reactions. Eating food turns the item's saturation and
 * nutrition into social points and admiration through config factors. Physical hits at threshold 3
 * or above, on a target that has Corrosion, apply a short Soul Drain. A "Cooldown" value in the
 * ego instance's tag spaces out Soul Drain by counting physical hits. Other events only call Ego's
 * versions.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class GluttonyEgo extends Ego {
    /**
     * Gluttony section of the personality config: saturationSocial and nutritionAdmiration scale
     * the eating rewards, and soulConsume is the hit cooldown set after Soul Drain.
     */
    public static final NightmarePersonalityConfig.Gluttony CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Gluttony;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }
    @Override
    public void onConsumeItem(ItemStack item, EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onConsumeItem(item, egoInstance, instance, user);
        // Items without food properties get only Ego's default handling. For food, a saturation of
        // 1.2 with a saturationSocial of 5 gives round(6.0) = 6 social points, and nutrition times
        // nutritionAdmiration is rounded the same way for admiration.
        if(item.getFoodProperties(user) != null) {
            egoInstance.increaseSocialPoints(Math.round(item.getFoodProperties(user).saturation() * CONFIG.saturationSocial));
            egoInstance.gainAdmiration(Math.round(item.getFoodProperties(user).nutrition() *CONFIG.nutritionAdmiration));

            if (user instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("trnightmare.ego.gluttony.speech.eat_food")
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
            }
        }
    }

    @Override
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Ego's handling runs first; its return value is ignored, and this method always returns
        // true.
        super.onDamageEntity(egoInstance, instance, owner, target, source, amount);
        // Only physical attacks touch the cooldown, so other damage neither triggers Soul Drain
        // nor counts the cooldown down.
        if(TensuraDamageHelper.isPhysicalAttack(source)){
            // At zero, the cooldown stays at zero until a hit meets both threshold 3 and Corrosion
            // on the target; only then is it reset to soulConsume, and each later physical hit
            // lowers it by one.
            if(egoInstance.getOrCreateTag().getInt("Cooldown") ==0){
                if(egoThreshold(egoInstance, owner) >= 3){
                    if(target.hasEffect(TensuraMobEffects.CORROSION.getDelegate())) {
                        // The amplifier is 1 when the owner has mastered the skill, else 0; the
                        // effect lasts 20 ticks, which is one second.
                        int level = 0;
                        if (instance != null && instance.isMastered(owner)) {
                            level = 1;
                        }
                        // With a skill instance, the effect goes through
                        // TensuraMobEffect.addEffect with the owner and skill as its source;
                        // without one, it is added plainly with no source.
                        if (instance != null) {
                            TensuraMobEffect.addEffect(target,
                                    new MobEffectInstance(TensuraMobEffects.SOUL_DRAIN,
                                            20, level), owner, instance.getSkill(), 0);
                        } else {
                            target.addEffect(new MobEffectInstance(TensuraMobEffects.SOUL_DRAIN,
                                    20, level));
                        }
                        if (owner instanceof ServerPlayer sp) {
                            sp.displayClientMessage(Component.translatable("trnightmare.ego.gluttony.speech.eat_entity",
                                            target.getName())
                                    .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
                        }
                        egoInstance.getOrCreateTag().putInt("Cooldown", CONFIG.soulConsume);
                    }
                }
            } else {
                egoInstance.getOrCreateTag().putInt("Cooldown", egoInstance.getOrCreateTag().getInt("Cooldown") - 1);
            }
        }
        return true;
    }

    /**
     * The remaining overrides only delegate to Ego, covering kills, taming, death, subordinate
     * death, sleep, respawn and weather.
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
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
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
