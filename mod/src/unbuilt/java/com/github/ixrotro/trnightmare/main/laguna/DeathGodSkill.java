/*
 * Ultimate skill that, when its holder damages a living entity, adds a separate hit that scales
 * with the target's current severance. After that hit it raises the target's severance and applies
 * two timed effects. onDamageEntity acts only when three checks pass: the source's m_7639_ entity
 * is a Player, the instance is toggled, and SkillUtils.fullyHasSkill confirms that player holds
 * DEATH_GOD. The cost and icon methods return fixed values.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.effects.ITensuraEffectsCapability;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class DeathGodSkill extends Skill {
    public DeathGodSkill() {
        super(SkillType.ULTIMATE);
    }

    public double learningCost(){return 2000d;}

    @Override
    public double getObtainingEpCost(){return 500000.0d;}

    @Override
    public ResourceLocation getSkillIcon(){
        return new ResourceLocation("trnightmare", "textures/laguna/death_god.png");
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // The target is read from the event, not from the entity parameter, so the extra hit lands
        // on whoever the event reports as hurt.
        LivingEntity target = event.getEntity();
        if (event.getSource().m_7639_() instanceof Player attacker) {
            // A toggled-off instance, or one the attacker does not fully hold, returns before any
            // damage, severance change or effect is applied.
            if (!instance.isToggled()) return;
            if (!SkillUtils.fullyHasSkill(attacker, UltimateSkills.DEATH_GOD.get())) return;

            // The base is 2.5 plus 0.75 per point of existing severance. A target at 4 severance
            // takes 2.5 + 3.0 = 5.5. Severance is read before the stack below, so the first hit on
            // a fresh target deals 2.5.
            float severanceAmount = 2.5F + (float) (TensuraEffectsCapability.getSeverance(target) * 0.75);
            // Immediate instant damage
            DamageSource severanceSource = NightmareDamageSources.touchOfDeath(attacker);
            // This is a second m_6469_ call with its own touchOfDeath source attributed to the
            // attacker, rather than a change to the incoming event amount.
            target.m_6469_(severanceSource, severanceAmount);

            // Stack extra severance and refresh its removal timer
            TensuraEffectsCapability.getFrom(target).ifPresent(capability -> {
                ITensuraEffectsCapability cap = (ITensuraEffectsCapability) capability;
                // Nothing here caps the total, and every qualifying hit resets the removal counter
                // to 200. Steady hits therefore keep the stack from expiring. This block runs only
                // if the capability is present.
                cap.setSeveranceAmount(cap.getSeveranceAmount() + 1.5); // each hit adds 1.5 severance
                cap.setSeveranceRemoveSec(200);
                TensuraEffectsCapability.sync(target);
            });
            // Both effects last 20*3 = 60 ticks at amplifier 1 and are added again on every
            // qualifying hit.
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.CORROSION.get(), 20*3, 1));
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 20*3, 1));
        }
    }
}
