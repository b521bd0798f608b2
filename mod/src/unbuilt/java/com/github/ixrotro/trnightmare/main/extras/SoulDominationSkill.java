/*
 * Defines an extra skill with two modes that nextMode flips between. Mode 2 puts SOUL_DRAIN on
 * each entity the user hurts while the skill is in a slot. Mode 1, while held, strikes nearby
 * entities that pass a kill test and restores the user's spiritual health for each one struck.
 * Whenever the skill is toggled and magicule remains, spiritual damage dealt by the user is
 * multiplied in either mode. Mastery points come from those boosted hits and from every 60 held
 * ticks.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.registry.main.ExtraSkills;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class SoulDominationSkill extends Skill {
    public SoulDominationSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * Both conditions must hold: without SOUL_MANI mastered the EP is never checked, and the test
     * is strict, so exactly 300000 fails.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if(!SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.SOUL_MANI.get())){
            return false;
        }
        return newEP > 300000.0;
    }

    @Override
    public double getObtainingEpCost() {
        return 10000;
    }

    public double learningCost() {
        return 2500;
    }

    public int modes() {
        return 2;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance skill, boolean stop) {
        return skill.getMode() == 1 ? 2 : 1;
    }

    /**
     * An unknown mode gives an empty component instead of a translation key.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.mode.souldomination.steal");
                break;
            case 2:
                component = Component.m_237115_("trnightmare.skill.mode.souldomination.consume");
                break;
            default:
                component = Component.m_237119_();
        }

        return component;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 100.0;
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        Level level = entity.m_9236_();
        // Everything here needs the toggle on, the level's f_46443_ flag false and
        // SkillHelper.outOfMagicule returning false.
        if (instance.isToggled() && !level.f_46443_ && !SkillHelper.outOfMagicule(entity, instance)) {
            if (instance.getMode() == 2 && this.isInSlot(entity)) {
                LivingEntity target = (LivingEntity)event.getEntity();
                // Lasts 100 ticks at amplifier 2, with the user passed as the effect's source.
                MobEffectInstance drained = new MobEffectInstance((MobEffect)TensuraMobEffects.SOUL_DRAIN.get(), 100, 2, false, false);
                target.m_147207_(drained, entity);
            }

            // This is not tied to the mode check above, so spiritual damage is boosted in both
            // modes: 10 becomes 25, or 40 once mastered.
            if (DamageSourceHelper.isSpiritual(event.getSource())) {
                float modifier = instance.isMastered(entity) ? 4.0F : 2.5F;
                event.setAmount(event.getAmount() * modifier);
                this.addMasteryPoint(instance, entity);
            }

        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld) {
        // Because of short-circuiting, outOfMagicule is only consulted on ticks divisible by 20;
        // on such a tick with no magicule, or in mode 2, the hold returns false.
        if (instance.getMode() == 1 && (ticksHeld % 20 != 0 || !SkillHelper.outOfMagicule(entity, instance))) {
            // Tick 0 is divisible by 60 but is excluded, so the first point comes at tick 60.
            if (ticksHeld % 60 == 0 && ticksHeld > 0) {
                this.addMasteryPoint(instance, entity);
            }

            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticles.SOUL.get(), 1.0);
            // The search box is grown by 15 on every side and keeps entities other than the user
            // that pass the m_7307_, m_6084_ and m_5833_ checks.
            List<LivingEntity> targets = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(15.0), (e) -> {
                return e != entity && !e.m_7307_(entity) && e.m_6084_() && !e.m_5833_();
            });
            double ownerEP = TensuraEPCapability.getEP(entity);
            int totalDeaths = 0;
            Iterator iterator = targets.iterator();

            // The nested loops end only through the return; the do-while skips players whose
            // m_7500_ is true.
            while(true) {
                while(true) {
                    LivingEntity target;
                    do {
                        if (!iterator.hasNext()) {
                            // totalDeaths counts targets struck, not confirmed kills, since the
                            // m_6469_ result is ignored; three struck targets restore 300.
                            if (totalDeaths > 0) {
                                TensuraEPCapability.healSpiritualHealth(entity, (double)(100 * totalDeaths));
                            }

                            return true;
                        }

                        target = (LivingEntity)iterator.next();
                    } while(target instanceof Player && ((Player)target).m_7500_());

                    MobEffectInstance fear = target.m_21124_((MobEffect)TensuraMobEffects.FEAR.get());
                    // Any one test is enough: m_21223_ below a tenth of m_21233_, EP below a tenth
                    // of the user's (with 500000 EP, under 50000), or a FEAR effect whose m_19564_
                    // is at least 4.
                    boolean killable = target.m_21223_() < target.m_21233_() * 0.1 || TensuraEPCapability.getEP(target) < ownerEP * 0.1 || fear != null && fear.m_19564_() >= 4;
                    if (killable) {
                        // Ten times m_21233_, so 20 becomes 200, dealt through the soul-consume
                        // source wrapped by sourceWithMP.
                        float dmg = target.m_21233_() * 10.0F;
                        target.m_6469_(this.sourceWithMP(TensuraDamageSources.soulConsume(entity), entity, instance), dmg);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.SOUL.get(), 1.0);
                        ++totalDeaths;
                    }
                }
            }
        } else {
            return false;
        }
    }
}
