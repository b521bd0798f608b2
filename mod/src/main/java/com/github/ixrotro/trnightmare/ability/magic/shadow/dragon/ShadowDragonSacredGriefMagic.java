/*
 * Shadow Dragon's Sacred Grief is a chanted skill with the largest circle of these skills, 3.5.
 * Pressing the key checks for an aimed-at foe within range, and a shriek opens the chant. Release
 * hands that foe to ShadowDragonMagic.startGrief with clone and final damage chosen by mastery.
 * Unlike Crash, the boolean returned by the driver decides whether the cooldown is applied.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/** Shadow Dragon's Sacred Grief — clone strikes on the aimed-at foe followed by a final blow. */
public class ShadowDragonSacredGriefMagic extends ChantedShadowDragonMagic {
    public ShadowDragonSacredGriefMagic() {
        super("shadow_dragon_sacred_grief");
    }

    private static NightmareShadowDragonMagicConfig.SacredGrief cfg() {
        return config().SacredGrief;
    }

    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.5F;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int heldTicks, int castTime) {
        // The shriek marks only the first chant tick. The super call adds a sculk click on that
        // same tick, because 0 % 8 is 0, and plays the dark cast sound once heldTicks reaches
        // castTime.
        if (heldTicks == 0) {
            level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.8F, 0.5F);
        }
        super.onChant(level, instance, user, heldTicks, castTime);
    }

    @Override
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode, boolean chanting) {
        // This is the same gate as Crash. Because chanting is true on every release, the no-target
        // hint and fail sound play there before the release is refused.
        if (WoodMagic.aimTarget(user, this.cfg().range) == null) {
            if (chanting) {
                fail(user, "trnightmare.magic.shadow_dragon_sacred_grief.no_target");
            }
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        NightmareShadowDragonMagicConfig.SacredGrief cfg = this.cfg();
        // Aiming again can find no one, and returning then skips the cooldown. The release gate
        // still grants the mastery point in that case, and also when startGrief returns false.
        LivingEntity victim = WoodMagic.aimTarget(user, cfg.range);
        if (victim == null) {
            return;
        }
        // The cooldown applies only if the grief actually started.
        if (ShadowDragonMagic.startGrief(level, this.cast(instance, user, mode), victim,
                mastered(instance, user, cfg.cloneDamage, cfg.masteredCloneDamage),
                mastered(instance, user, cfg.finalDamage, cfg.masteredFinalDamage), user.getRandom().nextLong())) {
            instance.setCoolDown(cfg.cooldown, mode);
        }
    }
}
