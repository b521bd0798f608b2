/*
 * Defines a toggleable unique skill that, while on, buffs its holder and keeps a regeneration
 * effect running. Toggling on adds three flat attribute modifiers that share one id, sets a
 * player's presence-sense mode, applies the effect and adds presence sense. Toggling off, and
 * forgetting the skill, remove the modifiers and the presence sense again. While the skill is
 * toggled, each server tick tops the effect back up before it runs out. A mob that turns toward
 * the holder without already targeting them plays a sound and may grant mastery. All amounts come
 * from the shared config section.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class GloriousSkill extends Skill {
    /**
     * Config section that supplies the acquisition cost, the three modifier amounts and the
     * presence-sense amount.
     */
    public static final NightmareUniqueSkillConfig.Glorious CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Glorious;

    /**
     * One modifier id for all three attributes. Reusing it lets addOrReplacePermanentModifier
     * replace a modifier instead of stacking it, and lets removeModifier undo each one by id.
     */
    protected static final ResourceLocation GLORIOUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "glorious_att");
    public GloriousSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/glorious.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Allows toggling at any mastery of zero or more.
        return instance.getMastery() >= 0;
    }

    /**
     * Acts only while the skill is toggled, the owner is a server player and the attacker is a mob
     * whose current target is missing or someone else. Each such call has a coin-flip chance of
     * one mastery point and plays a barrier-break sound at the mob. It returns true on every path.
     */
    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> owner, final LivingEntity attacker) {
        if(instance.isToggled()){
            final LivingEntity livingOwner = owner.get();
            if (livingOwner instanceof ServerPlayer player && attacker instanceof Mob mob && (mob.getTarget() == null || player != mob.getTarget())) {
                if (player.getRandom().nextBoolean()) instance.addMasteryPoint(player);
                try {
                    mob.level().playSound(null, mob.blockPosition(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                } catch (Exception e) {
                    throw new RuntimeException(e);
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
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (living.level().isClientSide()) {
            return;
        } else {
            MobEffectInstance current = living.getEffect(NightmareMobEffects.GLORIOUS_REGEN);
            // No refresh happens while more than 60 ticks remain. For example, an effect at 50
            // ticks is replaced with a fresh 240-tick one.
            if (current != null && current.getDuration() > 60) {
                return;
            } else {
                // Keeps the current amplifier, so the level 1 set on toggle-on survives refreshes.
                // With no effect present, it restarts at 0.
                int amplifier = current != null ? current.getAmplifier() : 0;
                MobEffectInstance regeneration = new MobEffectInstance(NightmareMobEffects.GLORIOUS_REGEN, 240, amplifier, false, false, false);
                TensuraMobEffect.addEffect(living, regeneration, living, this);
            }
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // addOrReplace stops repeated toggle-ons from stacking a second copy of each modifier.
        AttributeInstance nignoreIns = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if(nignoreIns!= null){
            nignoreIns.addOrReplacePermanentModifier(new AttributeModifier(GLORIOUS,CONFIG.dodgeChanceIgnore, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance learningIns = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if(learningIns!= null){
            learningIns.addOrReplacePermanentModifier(new AttributeModifier(GLORIOUS, CONFIG.learningPoint, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance masteryIns = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if(masteryIns!= null){
            masteryIns.addOrReplacePermanentModifier(new AttributeModifier(GLORIOUS, CONFIG.masteryPoint, AttributeModifier.Operation.ADD_VALUE));
        }
        if (entity instanceof ServerPlayer player) {
            TensuraStorages.getPlayerDataFrom(player).setPresenceSenseMode(TensuraPlayerStorage.PresenceSenseMode.TRAPS.getId());
        }
        // Applied at amplifier 1 for 240 ticks, and onTick later carries this amplifier forward.
        MobEffectInstance regeneration = new MobEffectInstance(NightmareMobEffects.GLORIOUS_REGEN, 240, 1, false, false, false);
        TensuraMobEffect.addEffect(entity, regeneration, entity, this);
        AttributeHelper.addPresenceSense(entity, CONFIG.presenceSense);
    }


    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance nignoreIns = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if(nignoreIns != null){
            nignoreIns.removeModifier(GLORIOUS);
        }
        AttributeInstance learningIns = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if(learningIns != null){
            learningIns.removeModifier(GLORIOUS);
        }
        AttributeInstance masteryIns = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if(masteryIns != null){
            masteryIns.removeModifier(GLORIOUS);
        }
        AttributeHelper.removePresenceSense(entity, CONFIG.presenceSense);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting reuses the toggle-off cleanup, so no modifier with this id and no added
        // presence sense outlives the skill.
        onToggleOff(instance,entity);
    }
}
