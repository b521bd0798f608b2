package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.network.play2client.FangBiteFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Devour: bites the targeted entity in range for heavy damage and heals the caster by up to the
 *  target's remaining health. If the target dies, the caster learns each of its resistance skills. */
public class DevourMagic extends AspectualMagic {

    private static final int CAST_TIME = 60;          // ~3 s aim/charge
    private static final double MAGICULE_COST = 20_000D;
    private static final float DAMAGE = 150F;

    public DevourMagic() {
        super(AspectualType.MISC);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int duration, int modeCode, int mode) {
        // A release before the full cast time, or with no energy left, does nothing: no damage,
        // heal, mastery or cooldown.
        if (duration < this.getCastingTime(instance, entity) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Only an entity targeted within 6 blocks and still alive can be bitten.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 6D, true);
        if (target == null || !target.isAlive()) {
            return;
        }

        // Health is read before the hit so the heal can be capped at what the target really had.
        float before = target.getHealth();
        DamageSource source = this.createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode);
        target.hurt(source, DAMAGE);
        FangBiteFxPacket.send(target, 1, 1.2F);

        // Heal by the health the target actually lost to the bite, capped at the bite's damage.
        float restored = Math.min(DAMAGE, Math.max(0F, before - target.getHealth()));
        // A target at 40 health that takes the full hit gives 40; immunity, armor or resistance
        // lower the heal with the damage.
        entity.heal(restored);

        // The target was devoured: the caster learns every resistance skill it carried.
        if (!target.isAlive()) {
            // The skills are read after death, from the target's own skill storage.
            for (ManasSkillInstance owned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                if (owned.getSkill() instanceof Skill skill
                        && skill.getType() == Skill.SkillType.RESISTANCE
                        && owned.getMastery() >= 0.0D) {
                    LegacySkillHelper.learnSkill(entity, owned.getSkill());
                }
            }
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        // The cooldown is set only once a target was found, hit and processed.
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }
}
