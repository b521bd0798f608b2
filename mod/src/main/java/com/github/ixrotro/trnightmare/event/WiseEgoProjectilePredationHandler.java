/*
 * Lets an entity whose wisdom ego is at stage 3 or 4 and that holds one of four predation skills
 * swallow an incoming projectile: the damage event is cancelled and the projectile removed. Each
 * swallow starts an 80-tick cooldown stored as a game-time deadline in the entity's persistent
 * data, so projectiles arriving before it ends hit normally.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class WiseEgoProjectilePredationHandler {
    /**
     * Persistent-data key for the game time from which the next projectile can be eaten; a missing
     * key reads as 0, so the first projectile is eligible.
     */
    private static final String TAG_PROJECTILE_PREDATION_UNTIL = "trnightmare_wise_projectile_predate_until";
    /**
     * 80 ticks is four seconds.
     */
    private static final int PROJECTILE_PREDATION_COOLDOWN_TICKS = 80;

    private WiseEgoProjectilePredationHandler() {
    }

    /**
     * HIGHEST priority so the hit is cancelled before later handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        DamageSource source = event.getSource();
        // Only damage whose direct entity is a projectile qualifies; a melee hit from the shooter
        // does not.
        if (!(source.getDirectEntity() instanceof Projectile projectile)) return;
        if (!hasWiseEgoStageThreeOrFour(target)) return;
        if (!hasPredationSkill(target)) return;

        long now = target.level().getGameTime();
        long until = target.getPersistentData().getLong(TAG_PROJECTILE_PREDATION_UNTIL);
        // Example: a swallow at game time 1000 stores 1080; a projectile at 1079 gets through, one
        // at 1080 is eaten.
        if (until > now) return;
        target.getPersistentData().putLong(
                TAG_PROJECTILE_PREDATION_UNTIL, now + PROJECTILE_PREDATION_COOLDOWN_TICKS);

        event.setCanceled(true);
        projectile.discard();
    }

    private static boolean hasWiseEgoStageThreeOrFour(LivingEntity entity) {
        // Only the first wisdom ego found decides the result; a stage other than 3 or 4 returns
        // false without looking further.
        for (EgoInstance ego : EgoAPI.getFrom(entity).getEgos()) {
            if (ego.getEgo() != PersonalityRegistry.WISDOM.get()) continue;
            int stage = ego.getEgo().egoStage(ego);
            return stage == 3 || stage == 4;
        }
        return false;
    }

    private static boolean hasPredationSkill(LivingEntity entity) {
        // Any one of the four skills is enough.
        return SkillUtils.hasSkill(entity, (ManasSkill) UniqueSkills.PREDATOR.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) UniqueSkills.GLUTTONY.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) UltimateSkills.BEELZEBUTH.get())
                || SkillUtils.hasSkill(entity, (ManasSkill) UltimateSkills.AZATHOTH.get());
    }
}
