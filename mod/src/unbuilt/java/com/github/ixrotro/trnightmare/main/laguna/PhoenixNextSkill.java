/*
 * Ultimate, toggleable skill that cancels its holder's death, restores health, clears harmful
 * effects and Tensura effect state, and counts each revive in the instance tag. onDeath returns
 * early in several cases: the event is already cancelled, the source is DamageSource.f_19317_ or
 * one PhoenixSkill.isSpiritual accepts, m_213877_ is true, or the m_7639_ entity is the dying
 * entity or its subordinate owner. The stored count sets the chat message's suffix length.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public class PhoenixNextSkill extends Skill {
    public PhoenixNextSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/laguna/phoenix_next.png");
    }

    public double learningCost() { return 2000d; }

    @Override
    public double getObtainingEpCost() { return 250000d; }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onDeath(ManasSkillInstance instance, LivingDeathEvent event) {
        // Returning on an already cancelled event keeps this skill from adding to the revive
        // counter or repeating the restore when another handler has already stopped the death.
        if (event.isCanceled()) return;

        DamageSource source = event.getSource();
        // Void damage and spiritual damage cannot be revived from
        if (source == DamageSource.f_19317_ || PhoenixSkill.isSpiritual(source)) return;

        LivingEntity entity = event.getEntity();

        // && binds tighter than ||, so m_213877_ alone is enough to return. The two attacker
        // comparisons apply only when m_7639_ is non-null.
        if (entity.m_213877_() || source.m_7639_() != null && (source.m_7639_() == entity || source.m_7639_() == SkillHelper.getSubordinateOwner(entity))) return;

        CompoundTag tag = instance.getOrCreateTag();
        // The old count stays in revives for the message loop, while the tag is raised by one
        // before the revive itself happens.
        int revives = tag.m_128451_("phoenixRevives");
        tag.m_128405_("phoenixRevives", revives + 1);

        entity.m_21153_(entity.m_21233_());
        // Math.max keeps any larger existing value and guarantees at least 60.
        entity.f_19802_ = Math.max(60, entity.f_19802_);
        // Cancelling the event is what stops the death; health was set from m_21233_ on the line
        // above.
        event.setCanceled(true);

        // Clear all harmful effects
        SkillHelper.removePredicateEffect(entity, effect -> effect.m_19483_() == MobEffectCategory.HARMFUL);
        TensuraEffectsCapability.resetEverything(entity, false, false);

        if (entity instanceof Player player) {
            StringBuilder nextSuffix = new StringBuilder();
            // The loop runs revives + 1 times, so it counts the revive just stored. The first
            // revive yields " Next" and the third " Next Next Next".
            for (int i = 0; i <= revives; i++) {
                nextSuffix.append(" Next");
            }
            player.m_213846_(Component.m_237110_(
                    "trnightmare.skill.phoenix_next_message", new Object[]{nextSuffix.toString()}
            ));
        }

        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 1.0F);

        // Particle effects
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_, 1.0);
        // The same particle type is spawned with 1.0 and 2.0 as the last argument, and a second
        // type is spawned with 1.0.
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_, 2.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123746_, 1.0);
    }
}
