/*
 * A dark spell that, after a full charge and an energy check, gives the caster 5 seconds of
 * invisibility and speed. It then shows an action-bar message to a player, plays a dark cast
 * sound, adds a mastery point and sets a cooldown of 20. When the spell is mastered on a non-sub
 * instance, the caster learns the Shadow Motion extra skill.
 */
package com.github.ixrotro.trnightmare.main.magic.dark;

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

/**
 * Applies brief invisibility + speed to the caster.
 */
public class NightCloakMagic extends AspectualMagic {

    /**
     * 80 ticks is 4 seconds at 20 ticks per second.
     */
    private static final int CAST_TIME = 80;
    private static final double MAGICULE_COST = 15_000D;

    public NightCloakMagic() {
        super(AspectualType.MISC);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeInt) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity,
                          int ticksHeld, int castingSlot, int modeInt) {
        if (ticksHeld < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, modeInt)) return;

        // 5*20 ticks is 5 seconds at amplifier 0, which is level I. The flags are not ambient, no
        // particles, and the HUD icon is shown. The caster is passed as the effect's source.
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 5*20, 0, false, false, true), entity);
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 5*20, 0, false, false, true), entity);

        if (entity instanceof Player player) {
            // Passing true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("trnightmare.magic.night_cloak.cast"), true);
        }

        entity.level().playSound(null,
                entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_DARK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 20);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Only the main instance grants the follow-up skill; sub-instances return here.
        if (instance.isSubInstance()) {
            return;
        }
        // Unlike the day/night spell, this path does not first check whether Shadow Motion is
        // already learned.
        LegacySkillHelper.learnSkill(entity,ExtraSkills.SHADOW_MOTION.get().createLearningInstance(entity));
    }
}
