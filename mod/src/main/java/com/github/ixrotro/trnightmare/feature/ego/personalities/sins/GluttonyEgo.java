/*
 * Gives the Gluttony personality its reactions to eating and to physical hits. Eating food turns
 * saturation into FEAST satisfaction and gains Admiration from nutrition, then speaks. It also
 * records each new item id in a tag list so that VARIETY is satisfied once per distinct food. At
 * threshold 2 a player also gets one extra hunger point. Physical hits share a counter under the
 * Cooldown key in the instance tag: a Soul Drain proc sets it, and later physical hits count it
 * back down to 0.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.EgoVoice;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GluttonyEgo extends Ego {
    /**
     * Read once at class load; supplies saturationSocial, nutritionAdmiration and soulConsume.
     */
    public static final NightmarePersonalityConfig.Gluttony CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Gluttony;
    /**
     * Key of a string list holding the registry ids of items already eaten.
     */
    private static final String TAG_EATEN = "gluttonyEatenFoods";

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    /** Eating food satisfies the feast and variety desires and grants Admiration from nutrition. At ego threshold 2: eating restores extra hunger. */
    @Override
    public void onConsumeItem(ItemStack item, EgoInstance instance, ManasSkillInstance skill, LivingEntity user) {
        super.onConsumeItem(item, instance, skill, user);
        // Non-food items have null food properties and skip everything below.
        if (item.getFoodProperties(user) != null) {
        // Example: saturation 1.2 with a saturationSocial of 2.0 rounds 2.4 to a FEAST amount of
        // 2; a result of 0 satisfies nothing.
        int feast = Math.round(item.getFoodProperties(user).saturation() * CONFIG.saturationSocial);
        if (feast > 0) EgoDesires.satisfy(instance, user, EgoDesires.FEAST, feast);
        trackVariety(instance, user, item);
        // The threshold check guards only the eat call, which gives a player one hunger point with
        // a 0.3 saturation modifier.
        if (egoThreshold(instance, user) >= 2 && user instanceof Player eater)
            eater.getFoodData().eat(1, 0.3F);
            // Admiration and the speech line follow every food, at any threshold.
            instance.gainAdmiration(Math.round(item.getFoodProperties(user).nutrition() * CONFIG.nutritionAdmiration));
            if (user instanceof ServerPlayer sp) EgoVoice.say(sp, instance, Component.translatable
                    ("trnightmare.ego.gluttony.speech.eat_food")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)));
        }
    }

    /** Physical hits on corroded targets at ego threshold 3 apply Soul Drain, then count down a cooldown over further physical hits. */
    @Override
    public boolean onDamageEntity(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, LivingEntity entity, DamageSource source, Changeable<Float> value) {
        // The base result is ignored; this method always returns true.
        super.onDamageEntity(instance, skill, user, entity, source, value);
        // Non-physical hits neither trigger Soul Drain nor change the counter.
        if (TensuraDamageHelper.isPhysicalAttack(source))
            if (instance.getOrCreateTag().getInt("Cooldown") == 0){
                // Needs threshold 3 and a corroded target; if either fails the counter stays 0 and
                // the next physical hit checks again.
                if (egoThreshold(instance, user) >= 3 && entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION))) {
                // Soul Drain lasts 20 ticks, with amplifier 1 once the skill is mastered and 0
                // otherwise or when there is no skill.
                int soulDrainPower = skill != null && skill.isMastered(user) ? 1 : 0;
                    if (skill != null) {
                        // With a skill the effect goes through TensuraMobEffect.addEffect with the
                        // user and skill as its source; without one it is added to the target
                        // directly.
                        TensuraMobEffect.addEffect(entity, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 20, soulDrainPower), user, skill.getSkill(), 0);
                    } else entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 20, soulDrainPower));
                                if (user instanceof ServerPlayer sp) EgoVoice.say(sp, instance, Component.translatable
                            ("trnightmare.ego.gluttony.speech.eat_entity", entity.getName())
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)));
                    // Example: a soulConsume of 3 makes the next three physical hits count the
                    // counter down to 2, 1 and 0, and the fourth can proc again.
                    instance.getOrCreateTag().putInt("Cooldown", CONFIG.soulConsume);
                }
            } else
                instance.getOrCreateTag().putInt("Cooldown", instance.getOrCreateTag().getInt("Cooldown")-1);
        return true;
    }

    /**
     * This override and the ones after it forward to Ego unchanged.
     */
    @Override
    public boolean onKill(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity entity, LivingEntity user) {
        return super.onKill(instance, skill, source, entity, user);
    }

    @Override
    public void onTameEntity(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, LivingEntity entity, boolean dead) {
        super.onTameEntity(instance, skill, user, entity, dead);
    }

    @Override
    public boolean onDeath(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity user) {
        return super.onDeath(instance, skill, source, user);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(instance, skill, source, subordinate);
    }

    @Override
    public void onSleep(EgoInstance instance, ManasSkillInstance skill, LivingEntity user) {
        super.onSleep(instance, skill, user);
    }

    @Override
    public void onRespawn(EgoInstance instance, ManasSkillInstance skill, LivingEntity user) {
        super.onRespawn(instance, skill, user);
    }

    @Override
    public void onWeatherChange(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(instance, skill, user, level);
    }

    private static void trackVariety(EgoInstance instance, LivingEntity user, ItemStack stack) {
        // Foods are told apart by item registry id, so stacks of the same item with different data
        // count as one food.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        ListTag eaten = instance.getOrCreateTag().getList(TAG_EATEN, Tag.TAG_STRING);
        // An id already in the list ends the method here, so VARIETY is satisfied only the first
        // time each food is eaten.
        for (Tag tag : eaten) if (id.equals(tag.getAsString())) return;
        eaten.add(StringTag.valueOf(id));
        // Writes the list back, because getList returns a new empty list when the key is absent;
        // markDirty then flags the change for saving.
        instance.getOrCreateTag().put(TAG_EATEN, eaten);
        instance.markDirty();
        EgoDesires.satisfy(instance, user, EgoDesires.VARIETY);
    }
}
