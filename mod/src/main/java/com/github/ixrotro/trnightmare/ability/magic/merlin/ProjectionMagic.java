package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinProjectionEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Projection: Merlin projects an image of herself. The image lasts
 * {@code projectionDurationTicks}, holds a share of her max health, draws aggro in a radius and
 * mirrors her spells at {@code projectionPower} (see MerlinMagicHelper). A new projection
 * dispels the previous one. Neither woven nor mirrored itself.
 */
public class ProjectionMagic extends AbstractMerlinMagic {
    @Override protected double baseCost() { return cfg().projectionMagiculeCost; }
    @Override protected int cooldownSeconds() { return cfg().projectionCooldown; }

    @Override public boolean weavable() { return false; }
    @Override public boolean mirrored() { return false; }

    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity caster, int keyNumber, int mode) {
        if (!begin(instance, caster, mode, baseCost())) return;
        MerlinMagicConfig cfg = cfg();
        MerlinProjectionEntity image = MerlinProjectionEntity.project(caster,
                Math.max(20, cfg.projectionDurationTicks), cfg.projectionHealthShare, cfg.projectionAggroRadius);
        if (image != null && caster.level() instanceof ServerLevel level) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        finish(instance, caster, mode, cooldownSeconds());
    }
}
