/*
 * Shadow Dragon's Wing Attack fires on release with no chant and no target check. It runs
 * ShadowDragonMagic.wings with damage chosen by mastery and a fresh random seed, swings the
 * caster's main hand and always sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** The Wing Attack — a wing strike run by {@link ShadowDragonMagic#wings}, with a main-hand swing. */
public class ShadowDragonWingAttackMagic extends ChantedShadowDragonMagic {
    public ShadowDragonWingAttackMagic() {
        super("shadow_dragon_wing_attack");
    }

    private static NightmareShadowDragonMagicConfig.ShadowDragonWingAttack cfg() {
        return config().ShadowDragonWingAttack;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        NightmareShadowDragonMagicConfig.ShadowDragonWingAttack cfg = this.cfg();
        // Nothing here depends on how wings went: the swing and the cooldown follow every release
        // that passes the base gate.
        ShadowDragonMagic.wings(level, this.cast(instance, user, mode),
                mastered(instance, user, cfg.damage, cfg.masteredDamage), user.getRandom().nextLong());
        user.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
