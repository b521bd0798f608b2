/*
 * A unique skill that, while toggled on, gives flat bonuses to dodge-negate chance, ability
 * learning gain, ability mastery gain and presence sense, and keeps a hidden regeneration effect
 * running. onToggleOn adds the three attribute modifiers under the one GLORIOUS id, applies the
 * regen at amplifier 1 and adds presence sense. onToggleOff removes the same things, and
 * onForgetSkill calls it. Because canTick follows the toggle state, onTick renews the regen only
 * while the skill is on. onBeingTargeted may grant mastery and plays a sound when a mob whose
 * current target is not the owner targets them.
 */
package com.github.ixrotro.trnightmare.main.uniques;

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
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class GloriousSkill extends Skill {

    /**
     * Read once when the class loads; mpAcquirement, dodgeChanceIgnore, learningPoint,
     * masteryPoint and presenceSense below all come from this section.
     */
    public static final NightmareUniqueSkillConfig.Glorious CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Glorious;
    /**
     * All three attribute modifiers share this id. Toggling on again therefore replaces each
     * modifier instead of stacking it, and removeModifier(GLORIOUS) in onToggleOff finds each one.
     */
    protected static final ResourceLocation GLORIOUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "glorious_att");


    public GloriousSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }


    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/unique/glorious.png");
    }


    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }


    /**
     * Acts only when the skill is toggled on, the owner is a ServerPlayer and the attacker is a
     * Mob; otherwise nothing happens.
     */
    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> owner, LivingEntity attacker) {
        if (instance.isToggled()) {
            LivingEntity target = owner.get();
            if (target instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer)target;
                if (attacker instanceof Mob monster) {
                    // The branch runs when the mob has no target or is aimed at someone other than
                    // this player.
                    if (monster.getTarget() == null || player != monster.getTarget()) {
                        // nextBoolean gives a one-in-two chance of one mastery point for each such
                        // targeting.
                        if (player.getRandom().nextBoolean()) {
                            instance.addMasteryPoint(player);
                        }

                        try {
                            // The sound plays whether or not mastery was granted. A null player
                            // means no listener is excluded, so everyone nearby hears it. Any
                            // failure is rethrown unchecked.
                            monster.level().playSound((Player)null, monster.blockPosition(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }
                }
            }
        }
        // Returns true on every path, including when the skill is off.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {

        // Removing first means each tick starts from a fresh amplifier-0, 240-tick instance. So
        // the amplifier-1 regen set in onToggleOn is replaced on the next tick.
        if(living.hasEffect(NightmareMobEffects.GLORIOUS_REGEN)){
            living.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
        }
        // Arguments are 240 ticks (12 seconds at 20 ticks per second), amplifier 0, and false for
        // ambient, particles and icon, so the effect is hidden.
        MobEffectInstance regeneration = new MobEffectInstance(NightmareMobEffects.GLORIOUS_REGEN, 240, 0, false, false, false);
        TensuraMobEffect.addEffect(living, regeneration, living, this);

    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {

        // Each bonus is a flat ADD_VALUE of its config amount, and it is skipped if the entity
        // lacks that attribute.
        AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
            if (dodgeNegate != null) {
                dodgeNegate.addOrReplacePermanentModifier(new AttributeModifier(GLORIOUS, CONFIG.dodgeChanceIgnore, AttributeModifier.Operation.ADD_VALUE));
            }

            AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
            if (learning != null) {
                learning.addOrReplacePermanentModifier(new AttributeModifier(GLORIOUS, CONFIG.learningPoint, AttributeModifier.Operation.ADD_VALUE));
            }

            AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
            if (mastery != null) {
                mastery.addOrReplacePermanentModifier(new AttributeModifier(GLORIOUS, CONFIG.masteryPoint, AttributeModifier.Operation.ADD_VALUE));
            }

        // Only server players have their presence-sense mode set, here to TRAPS.
        if (entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer)entity;
            TensuraStorages.getPlayerDataFrom(player).setPresenceSenseMode(TensuraPlayerStorage.PresenceSenseMode.TRAPS.getId());

        }
        // The initial regen uses amplifier 1, one level above the per-tick renewal.
        MobEffectInstance regeneration = new MobEffectInstance(NightmareMobEffects.GLORIOUS_REGEN, 240, 1, false, false, false);
        TensuraMobEffect.addEffect(entity, regeneration, entity, this);

        // This pairs with removePresenceSense in onToggleOff, which uses the same
        // CONFIG.presenceSense amount.
        AttributeHelper.addPresenceSense(entity, CONFIG.presenceSense);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Each removal goes by the GLORIOUS id, so it undoes exactly the modifier that onToggleOn
        // added.
        AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodgeNegate != null) {
            dodgeNegate.removeModifier(GLORIOUS);
        }

        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            learning.removeModifier(GLORIOUS);
        }

        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) {
            mastery.removeModifier(GLORIOUS);
        }


        AttributeHelper.removePresenceSense(entity, CONFIG.presenceSense);

    }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Runs the toggle-off cleanup after the base forget logic, so the attribute modifiers and
        // presence sense do not outlive the skill.
        this.onToggleOff(instance, entity);
    }
}
