/*
 * Runs a held rest ability. onHeld applies a short REST effect on every call. On calls where
 * timeLeft is a multiple of 20 and magicule is available, it heals the user, banks spare
 * regeneration in the "storedMagicule" value of the skill instance tag, and spends that bank to
 * heal and refill nearby allies. That tag is the only state shared between calls: onHeld adds to
 * it and outOfStoredMP subtracts from it. A player user must pass the m_6144_ check for anything
 * to happen.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class OptimizedSlothSkill extends Skill {

    public OptimizedSlothSkill() { super(SkillType.UNIQUE); }

    @Override
    public ResourceLocation getSkillIcon() { return new ResourceLocation("trnightmare", "textures/skill/optsloth.png"); }
    @Override public double getObtainingEpCost() { return 150_000D; }
    @Override public double learningCost() { return 10_000D; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity ptr) { return true; }
    @Override public int modes() { return 1; }
    @Override public Component getModeName(int mode) { return Component.m_237115_("trnightmare.skill.mode.optimized_sloth.rest"); }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int timeLeft) {
        // A player for whom m_6144_ is false gets nothing, not even the REST effect; other living
        // entities skip this check.
        if (entity instanceof Player player && !player.m_6144_()) {
            return false;
        }
        // The effect lasts 5 ticks and is reapplied on each call, so it stays active only while
        // the skill keeps being held.
        entity.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.REST.get(), 5, 0, false, false, false));

        // Every 20 ticks (1 second), passive healing and ally support
        if (timeLeft % 20 == 0 && !SkillHelper.outOfMagicule(entity, instance)) {
            // The heal is a flat 10 plus one percent of the attribute: 500 gives 15, doubled to 30
            // once mastered. healSHP is built the same way from max spiritual health.
            float heal = 10.0F + (float)(entity.m_21133_(Attributes.f_22276_) * 0.01F);
            float healSHP = 10.0F + (float)(entity.m_21133_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) * 0.01F);

            entity.m_5634_(instance.isMastered(entity) ? heal * 2 : heal);
            TensuraEPCapability.healSpiritualHealth(entity, instance.isMastered(entity) ? healSHP * 2 : healSHP);

            if (entity instanceof Player) {
                Player playerEntity = (Player) entity;
                TensuraPlayerCapability.getFrom(playerEntity).ifPresent((capability) -> {
                    double maxMP = playerEntity.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                    // Only a player already at full magicule banks anything, so regeneration that
                    // could not be added to the pool goes into the tag instead.
                    if (capability.getMagicule() >= maxMP) {
                        double regen = SkillHelper.mpRegen(playerEntity, maxMP, 2.0D);
                        CompoundTag tag = instance.getOrCreateTag();
                        tag.m_128347_("storedMagicule", tag.m_128459_("storedMagicule") + regen);
                        instance.markDirty();
                    }
                });
            }

            Level level = entity.f_19853_;
            // Allies are taken from within 15 blocks, excluding the user and any entity for which
            // m_6084_ is false.
            List<LivingEntity> allies = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(15.0D),
                    e -> e != entity && e.m_6084_() && e.m_7307_(entity));

            // The cost is 1000 stored magicule per ally, so 3 allies cost 3000. With 2500 stored,
            // the bank is left unchanged and the call returns false. Self-healing has already
            // happened by then, but no ally is helped and no mastery is added.
            if (outOfStoredMP(entity, instance, 1000 * allies.size())) {
                return false;
            }

            for (LivingEntity ally : allies) {
                ally.m_5634_(50.0F);
                TensuraEPCapability.healSpiritualHealth(ally, 10.0D);
                TensuraParticleHelper.addServerParticlesAroundSelf(ally, ParticleTypes.f_123748_, 1.0D);

                if (ally instanceof Player) {
                    Player allyPlayer = (Player) ally;
                    TensuraPlayerCapability.getFrom(allyPlayer).ifPresent((capability) -> {
                        double maxMP = allyPlayer.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                        // Both pools rise by 1000 but are capped at the ally's maximum, then
                        // synced to that player.
                        capability.setMagicule(Math.min(capability.getMagicule() + 1000.0D, maxMP));
                        double maxAP = allyPlayer.m_21133_(TensuraAttributeRegistry.MAX_AURA.get());
                        capability.setAura(Math.min(capability.getAura() + 1000.0D, maxAP));
                        TensuraPlayerCapability.sync(allyPlayer);
                    });
                }
            }

            addMasteryPoint(instance, entity);
            return true;
        }

        return false;
    }

    /**
     * Returns true when the tag cannot cover cost, leaving it untouched. Otherwise it deducts
     * cost, marks the instance dirty and returns false. Each branch plays its own sound. With no
     * allies the cost is 0, so it succeeds whenever the stored value is not negative.
     */
    private boolean outOfStoredMP(LivingEntity entity, ManasSkillInstance skillInstance, double cost) {
        CompoundTag tag = skillInstance.getOrCreateTag();
        double newStored = tag.m_128459_("storedMagicule") - cost;
        if (newStored >= 0) {
            tag.m_128347_("storedMagicule", newStored);
            skillInstance.markDirty();
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
            return false;
        } else {
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
    }
}
