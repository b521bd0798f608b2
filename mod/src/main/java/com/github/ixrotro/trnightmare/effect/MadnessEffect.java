/*
 * Harms the carrier once every 20 ticks on the server. It drains a configured share of max health
 * and of max spiritual health, never going below 1, and makes a mob without a live target pick the
 * nearest eligible living entity in range. Drain shares and the aggro radius are read through
 * KingInYellowHelper.cfg() on each run. Nothing happens on the client.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.KingInYellowHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.awt.Color;
import java.util.Comparator;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class MadnessEffect extends TensuraMobEffect {

    public MadnessEffect() {
        super(MobEffectCategory.HARMFUL, new Color(232, 196, 40).getRGB());
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs when the remaining duration is a multiple of 20, so once every 20 ticks.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide()) return true;

        drain(entity);
        if (entity instanceof Mob mob) seekTarget(mob);
        return true;
    }

    private static void drain(LivingEntity entity) {
        NightmareUltSkillConfig.KingInYellow cfg = KingInYellowHelper.cfg();

        // With 40 max health and a drain share of 0.05 this is 2, or 1 when abnormal-condition
        // nullification is toggled on.
        double hpDrain = entity.getMaxHealth() * cfg.madnessHpDrain;
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get())) {
            hpDrain *= 0.5;
        }
        // Skipped at 1 health or below and for a non-positive drain; otherwise the result is
        // floored at 1, so health 2.5 minus 2 gives 1, not 0.5. The drain alone never kills.
        if (entity.getHealth() > 1f && hpDrain > 0) {
            entity.setHealth((float) Math.max(1, entity.getHealth() - hpDrain));
        }

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Spiritual health follows the same rule, based on the maximum from the attribute and
        // halved by spiritual-attack nullification.
        double shpDrain = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * cfg.madnessShpDrain;
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            shpDrain *= 0.5;
        }
        if (existence.getSpiritualHealth() > 1 && shpDrain > 0) {
            existence.setSpiritualHealth(Math.max(1, existence.getSpiritualHealth() - shpDrain));
            existence.markDirty();
        }
    }

    private static void seekTarget(Mob mob) {
        // Entities tagged as clones never get a target from this effect.
        if (mob.getType().is(TensuraEntityTags.CLONES)) return;

        LivingEntity current = mob.getTarget();
        // A living target that is still in the world is kept; only a missing, dead or removed one
        // is replaced.
        if (current != null && current.isAlive() && !current.isRemoved()) return;

        double radius = KingInYellowHelper.cfg().madnessAggroRadius;
        // Searches an axis-aligned box grown by the radius on every side, so its corners reach
        // further than the radius. Any living entity qualifies, other mobs included, except the
        // mob itself, dead entities, spectators and creative players. The closest by squared
        // distance wins; with no candidate the target is left unchanged.
        mob.level().getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(radius),
                        other -> other != mob && other.isAlive() && !other.isSpectator()
                                && !(other instanceof Player p && p.isCreative()))
                .stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .ifPresent(mob::setTarget);
    }

}
