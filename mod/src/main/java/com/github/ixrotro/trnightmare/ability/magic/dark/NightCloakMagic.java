/*
 * Misc aspectual magic with an 80-tick hold. Releasing after a full hold with energy left gives
 * the caster 100 ticks each of Invisibility and Speed at amplifier 0, shows a message to players
 * and plays the dark cast sound. It also awards a mastery point and sets a cooldown through the
 * compat helper. Mastering a non-sub instance teaches Shadow Motion.
 */
package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Hold 4 seconds -> short invisibility + short Speed. Grants Shadow Motion when mastered. */
public class NightCloakMagic extends AspectualMagic {
    private static final int CAST_TIME = 80; // 4.0 s, hold
    private static final double MAGICULE_COST = 15000;

    public NightCloakMagic() {
        super(AspectualMagic.AspectualType.MISC);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castTicks, int magicType, int mode) {
        // An early release or a lack of energy returns with no effect, no mastery point and no
        // cooldown.
        if (castTicks < getCastingTime(instance, entity) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // Arguments are 100 ticks and amplifier 0, not ambient, particles hidden, icon shown.
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0, false, false, true), entity);
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, false, false, true), entity);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.night_cloak.cast"), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_DARK.get(), SoundSource.PLAYERS, 1f, 1f);
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 20);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Only the main instance teaches Shadow Motion; sub-instances reaching mastery do nothing
        // here.
        if (!instance.isSubInstance()) {
            LegacySkillHelper.learnSkill(entity, ExtraSkills.SHADOW_MOTION.get().createLearningInstance(entity));
        }
    }
}
