/*
 * Runs a spell whose cast does not hit anything directly. Instead it hands the skill, caster and
 * level to GreatTomb.armGoal with a window length from the config. It also plays a bell, tells
 * players the window is armed and starts the cooldown. The charge uses the base class's flow
 * without a ready or begin override, so release needs only a full charge, no cooldown and enough
 * energy.
 */
package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Great Tomb — The Goal of All Life Is Death. Casting arms a timed window via {@link GreatTomb#armGoal}
 *  rather than applying an instant effect. */
public class GoalOfAllLifeMagic extends AbstractGreatTombMagic {
    public GoalOfAllLifeMagic() {
        super("the_goal_of_all_life_is_death", AspectualMagic.AspectualType.MISC);
    }

    private static NightmareGreatTombMagicConfig.GoalOfAllLife cfg() {
        return config().GoalOfAllLife;
    }

    /** Only learnable at the tenth tier. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return GreatTombLearning.tenthTier(entity);
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int magicCount) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.5f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int magicCount) {
        NightmareGreatTombMagicConfig.GoalOfAllLife c = cfg();
        // The armed window lasts at least one tick even when armedTicks is configured as zero or
        // negative.
        GreatTomb.armGoal(this, instance, entity, level, Math.max(1, c.armedTicks), magicCount);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.6f, 0.5f);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.great_tomb.goal_armed").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        // The cooldown starts after arming, so it runs alongside the armed window.
        instance.setCoolDown(c.cooldown, magicCount);
    }
}
