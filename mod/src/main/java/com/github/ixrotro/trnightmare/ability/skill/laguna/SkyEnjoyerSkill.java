/*
 * While the Laguna passive is active and the player is airborne, keeps short-lived speed, jump and
 * resistance buffs topped up. canTick and onTick both check the passive, and applyBuff refreshes
 * each effect only when it is about to lapse.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Sky Enjoyer - grants speed, jump boost and resistance while the player is airborne and the Laguna passive is active.
 */
public class SkyEnjoyerSkill extends LagunaSkill {
    /**
     * 40 ticks is two seconds, so the buffs fade soon after landing because nothing refreshes them
     * on the ground.
     */
    private static final int BUFF_DURATION_TICKS = 40;

    public SkyEnjoyerSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity instanceof Player player && isLagunaPassiveActive(instance, player);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Effects are applied only on the server, so the client gets them through normal effect
        // syncing.
        if (!(entity instanceof Player player) || player.level().isClientSide) return;
        if (!isLagunaPassiveActive(instance, player)) return;
        // Swimming in water or lava and riding a mount do not count as airborne, even off the
        // ground.
        boolean airborne = !player.onGround()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isPassenger();
        if (!airborne) return;

        applyBuff(player, MobEffects.MOVEMENT_SPEED,   0);
        // Amplifier 1 is Jump Boost II; speed and resistance are level I.
        applyBuff(player, MobEffects.JUMP,             1);
        applyBuff(player, MobEffects.DAMAGE_RESISTANCE, 0);
    }

    private void applyBuff(Player player, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance existing = player.getEffect(effect);
        // An existing effect at the same or a higher level with at least 20 ticks left is kept, so
        // a stronger buff from elsewhere is never overwritten and refreshes happen about every 20
        // ticks.
        if (existing != null && existing.getAmplifier() >= amplifier && existing.getDuration() >= 20) return;
        player.addEffect(new MobEffectInstance(effect, BUFF_DURATION_TICKS, amplifier, false, false, false));
    }
}
