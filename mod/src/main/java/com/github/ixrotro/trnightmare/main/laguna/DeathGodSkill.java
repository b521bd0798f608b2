/*
 * Makes an ultimate skill that, while toggled on, lets a player who has fully learned it strike
 * again whenever they hurt a target. The second hit's size grows with the target's current
 * severance. Each hit also raises the target's severance by 1.5 and restarts its removal timer.
 * The target gets short corrosion and slow-heal effects as well. The damage hook always returns
 * true, so the original hit is never cancelled here.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DeathGodSkill extends Skill {

    public DeathGodSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * The cost to learn this skill is 2000.
     */
    public double learningCost() {
        return 2000;
    }

    /**
     * The skill costs 500000 EP to obtain.
     */
    public double getObtainingEpCost() {
        return 500000;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/laguna/death_god.png");
    }


    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only player-caused damage triggers the bonus. This includes indirect sources whose
        // causing entity is a player.
        if (!(source.getEntity() instanceof Player player)) {
            return true;
        }

        // The bonus hit below comes back through this hook, and gets no bonus of its own.
        if (!instance.isToggled() || source.is(TensuraDamageTypes.DEATH_WISH)) return true;

        // Having the skill toggled is not enough; the attacking player must hold it fully.
        if (!SkillUtils.hasSkillFully(player, UltimateSkills.DEATH_GOD.get())) return true;
        // The extra hit uses the severance the target has before this hit adds its own. For
        // example, severance 4 gives 2.5 + 4 × 0.75 = 5.5 extra damage, and severance 0 gives 2.5.
        float extraSeverance = 2.5f + ((float) (TensuraEffectsCompat.getSeverance(target) * 0.75));
        DamageSource severanceSource = NightmareDamageSources.touchOfDeath(player);
        target.hurt(severanceSource, extraSeverance);
        // The severance increase is applied only if the target carries the effects capability, and
        // it is synced after the change. Setting the remove time to 200 on every hit keeps the
        // built-up severance alive while hits keep landing.
        TensuraEffectsCompat.getFrom(target).ifPresent(cap -> {
            cap.setSeveranceAmount(cap.getSeveranceAmount() + 1.5f);
            cap.setSeveranceRemoveTime(200);
            TensuraEffectsCompat.sync(target);
        });

        // An amplifier of 1 means level II. Each hit restarts the 60-tick duration.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.CORROSION),
                60,              // duration (ticks)
                1             // amplifier
        ));

        target.addEffect(new MobEffectInstance(
                NightmareMobEffects.SLOWHEAL,
                60,              // duration (ticks)
                1             // amplifier
        ));
        return true;
    }
}
