package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.PatienceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unique skill Patience, the Commandment of Patience (trnightmare:patience). Toggled, it spreads
 * the Domain of Patience; held, it is the Show of Fortitude. The effects live in
 * {@link PatienceHelper}; values in {@link PatienceConfig}.
 */
public class PatienceSkill extends Skill {
    /** Persistent-data key: game time until which Fortitude is up. */
    private static final String FORTITUDE_UNTIL = "trnightmare.patienceFortitude";

    public PatienceSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/patience.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        PatienceConfig cfg = PatienceConfig.get();
        return cfg != null ? cfg.epAcquirement : 1_000_000.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        entity.getPersistentData().putLong(FORTITUDE_UNTIL, entity.level().getGameTime() + 2);
        if (heldTicks % 20 == 0) {
            PatienceHelper.fortitudeSecond(entity);
            if (heldTicks > 0 && heldTicks % 200 == 0) instance.addMasteryPoint(entity);
        }
        return true;
    }

    /** Whether Show of Fortitude is being held by the entity. */
    public static boolean fortitudeActive(LivingEntity entity) {
        return entity.getPersistentData().getLong(FORTITUDE_UNTIL) >= entity.level().getGameTime();
    }
}
