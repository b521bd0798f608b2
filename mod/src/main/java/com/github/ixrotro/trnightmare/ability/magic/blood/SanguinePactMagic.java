package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sanguine Pact: a blood rite that binds the caster to a nearby partner through
 * BloodRite.pact, handed a fresh random seed each cast. Fails if no partner is in range.
 */
public class SanguinePactMagic extends AbstractBloodRiteMagic {

    public SanguinePactMagic() {
        super("sanguine_pact");
    }

    private static NightmareBloodRiteConfig.SanguinePact cfg() {
        return config().SanguinePact;
    }

    public int getDefaultCastTime() {
        // castTicks is already in ticks, unlike PiercingBlood's seconds value, so it is not
        // multiplied by 20.
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int modeIndex) {
        return cfg().magiculeCost;
    }

    @Override
    protected float healthCost() {
        return cfg().healthCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 2f;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int modeIndex) {
        // This only checks that some partner is in range. The actual partner is looked up again in
        // cast.
        if (BloodRite.pactPartner(entity, cfg().range) == null) {
            fail(entity, "trnightmare.magic.sanguine_pact.no_ally");
            return false;
        }
        return true;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int modeIndex) {
        LivingEntity partner = BloodRite.pactPartner(entity, cfg().range);
        if (partner == null) return false; // the partner may have left range since canCast.
        // A fresh random seed is passed on every cast, so each pact gets its own seed.
        BloodRite.pact(level, entity, partner, entity.getRandom().nextLong());
        return true;
    }
}
