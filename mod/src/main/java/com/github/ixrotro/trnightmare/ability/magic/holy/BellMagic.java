/*
 * Holy spell that, once the full cast time has passed, plays a bell sound and deals holy damage to
 * every living thing near the caster that is not allied with it. Range and damage come from
 * config, with separate values once mastered. Both get a flat boost when exactly one living ally
 * stands within the ally range. Spiritual races are skipped.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Iterator;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BellMagic extends HolyMagic {
    private static final NightmareHolyMagicConfig.WeddingBell CONFIG = ConfigRegistry.getConfig(NightmareHolyMagicConfig.class).WeddingBell;

    public BellMagic() {
    }

    public int getDefaultCastTime() {
        // Config holds seconds, and the result is in ticks at 20 per second, so a castTime of 3
        // gives 60 ticks.
        return CONFIG.castTime * 20;
    }

    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int modeID) {
        return CONFIG.spiritronCost;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeID) {
        return CONFIG.magiculeCost;
    }

    protected void applyCastingVisual(ManasSkillInstance instance, LivingEntity entity, int castDuration, int modeID) {
        // Keeps the parent's casting visuals and adds a holy magic circle on top, passing zero and
        // the configured magicule cost as the pair.
        super.applyCastingVisual(instance, entity, castDuration, modeID);
        MagicCircle.castMagicCircle(0.75F, 25, MagicCircleVariant.HOLY, entity, instance.getOrCreateTag(), 0.75F, Vec3.ZERO, instance, modeID, Pair.of(0.0, this.getMagiculeCost(entity, instance, modeID)));
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int resourceType, int modeID) {
        // Release does nothing unless all three gates pass: held for the full casting time, not
        // out of energy and not out of spiritrons. A failed gate means no sound, no damage and no
        // mastery.
        if (heldTicks >= this.getCastingTime(instance, entity) && !EnergyHelper.isOutOfEnergy(entity, instance, modeID) && !SpiritronHelper.isOutOfSpiritrons(entity, instance, modeID)) {
            entity.level().playSound(null, entity.getX(), entity.getY() + (double)(entity.getBbHeight() / 2.0F), entity.getZ(), NightmareSounds.WEDDING_BELL, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            float range = instance.isMastered(entity) ? CONFIG.rangeMastered : CONFIG.range;
            // The caster itself and dead entities are excluded, so only other living allies in the
            // configured ally box count.
            List<LivingEntity> allies = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(CONFIG.allyRange), (living) -> {
                return !living.is(entity) && living.isAlliedTo(entity) && living.isAlive();
            });
            // Exactly one nearby ally boosts range and damage
            if (allies.size() == 1) {
                // For example, a range of 8 with a rangeBoost of 4 gives 12. Zero allies or two or
                // more allies give no boost.
                range += CONFIG.rangeBoost;
            }

            // Inflating the bounding box by the range on every axis gives a box, not a sphere.
            // Allies are excluded here, so they are never hit.
            List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate((double)range), (living) -> {
                return !living.is(entity) && !living.isAlliedTo(entity) && living.isAlive();
            });
            if (!targets.isEmpty()) {
                float damage = instance.isMastered(entity) ? CONFIG.holyDamageMastered : CONFIG.holyDamage;
                // Mastery is gained whenever at least one target is found, even if every target
                // turns out to be spiritual and takes no damage.
                instance.addMasteryPoint(entity);
                if (allies.size() == 1) {
                    damage += CONFIG.holyDamageBoost;
                }

                Iterator<LivingEntity> iterator = targets.iterator();

                while(iterator.hasNext()) {
                    LivingEntity target = iterator.next();
                    if (!RaceUtils.isSpiritual(target)) {
                        // A fresh source is built for each target: sound-blast type, holy element,
                        // with dodge bypass set.
                        DamageSource damagesource = ((TensuraDamageSource)((TensuraDamageSource)this.createSource(instance, entity, TensuraDamageTypes.SOUND_BLAST, modeID)).tensura$setElement(Element.HOLY)).tensura$setDodgeBypass();
                        // The camera shakes only when hurt reports that the damage actually
                        // landed.
                        if (target.hurt(damagesource, damage)) {
                            EffectStorage.setCameraShake(target, 0.01F, 10);
                        }
                    }
                }

            }
        }
    }
}
