/*
 * Gives axolotl, salamander and dragon-line races a held aura that, once per second, weakens
 * nearby non-allied living entities with a status effect scaled by how far the holder's maximum EP
 * outweighs theirs. Each held tick first checks the holder's race, then plays a sound and spawns
 * aura particles, and on every twentieth tick with energy left it awards mastery and applies the
 * effects. The chosen effect depends on the exact registered race, defaulting to nausea.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl;

import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.FiendDrakeRace;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
import com.github.ixrotro.trnightmare.race.custom.axolotl.knight.AxolotlSteelSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.custom.axolotl.wizard.AxolotlWaterSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.SalamanderRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.assassin.SalamanderPoisonSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.warlock.SalamanderFireSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.main.races.magiraces.origindragon.OriginDragonRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class AxoHakiSkill extends Skill {
    public AxoHakiSkill() {
        super(SkillType.INTRINSIC);
    }

    /** True when the entity's current race belongs to one of the dragon lines. */
    public static boolean isDragonLine(LivingEntity livingEntity) {
        // An entity with no race yields null here, and null fails every instanceof test, so it
        // returns false.
        ManasRace rc = RaceAPI.getRaceFrom(livingEntity).getRace()
                .map(ManasRaceInstance::getRace).orElse(null);
        return rc instanceof DragonRaceBase
                || rc instanceof FiendDrakeRace
                || rc instanceof OriginDragonRace
                || rc instanceof AxolotlSteelSpiritDragonRace
                || rc instanceof AxolotlWaterSpiritDragonRace
                || rc instanceof SalamanderPoisonSpiritDragonRace
                || rc instanceof SalamanderFireSpiritDragonRace;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld, int mode) {
        // Any race outside these lines makes onHeld return false before any sound, particle or
        // effect, and the later get() calls rely on this check having confirmed a race is present.
        if (!RaceAPI.getRaceFrom(livingEntity).getRace().isEmpty()) {
            if (RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace() instanceof AxolotlRace
                    || RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace() instanceof SalamanderRace
                    || AxoHakiSkill.isDragonLine(livingEntity)) {

            } else return false;
        } else return false;

        // The sound and particles run on every held tick, unlike the effect pulse below.
        livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), TensuraSoundEvents.ACID_SIZZLE.get(), SoundSource.PLAYERS, 0.5F, 0.5F);
        // The aura radius grows with the entity's scale attribute: a scale of 1.0 gives 16, a
        // scale of 2.0 gives 32.
        double particleRadius = livingEntity.getAttributeValue(Attributes.SCALE) * 16;
        // Salamander races get a crimson aura, and all other accepted races, dragon lines
        // included, get the acid aura.
        if (RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace() instanceof SalamanderRace) {
            TensuraParticleHelper.addServerAuraParticles(livingEntity, TensuraParticleUtils.getCrimsonAura(0.5F, (float) particleRadius, -0.3F), 5, 0.01D, 3.0F);
        } else {
            TensuraParticleHelper.addServerAuraParticles(livingEntity, TensuraParticleUtils.getAcidAura(0.5F, (float) particleRadius, -0.3F), 5, 0.01D, 3.0F);
        }
        // The ticksHeld > 0 test keeps the first tick from pulsing, so effects land at ticks 20,
        // 40, 60 and so on while energy lasts.
        if (ticksHeld % 20 == 0 && (!EnergyHelper.isOutOfEnergy(livingEntity, instance, mode) && ticksHeld > 0)) {
            addMasteryPoint(instance, livingEntity);
            // Targets are living entities within 5 blocks of the holder's bounding box, excluding
            // the holder itself, dead entities and allies.
            List<LivingEntity> nearbyEntities = livingEntity.level().getEntitiesOfClass(LivingEntity.class, livingEntity.getBoundingBox().inflate(5), (entity) -> {
                return !entity.is(livingEntity) && entity.isAlive() && !entity.isAlliedTo(livingEntity);
            });
            if (!nearbyEntities.isEmpty()) {
                double livingEP = EnergyHelper.getMaxEP(livingEntity);

                for (LivingEntity target : nearbyEntities) {
                    // Players whose abilities mark them invulnerable, such as creative players,
                    // are skipped.
                    if (target instanceof Player && ((Player) target).getAbilities().invulnerable) continue;

                    double entityEP = EnergyHelper.getMaxEP(target);
                    // The amplifier is the rounded EP ratio minus one, capped at 3, and a target
                    // with zero or negative EP gets the maximum 3. For example, 1000 against 400
                    // rounds 2.5 to 3, giving amplifier 2. Equal EP gives 0, and 1000 against 3000
                    // rounds to 0, giving -1.
                    int strength = entityEP <= 0 ? 3 : (int) Math.min(3, Math.round(livingEP / entityEP) - 1);
                    if (strength > 3) {
                        strength = 3;
                    }

                    // A negative strength means the target's EP is clearly above the holder's, so
                    // that target gets no effect.
                    if (strength >= 0) {
                        Holder<MobEffect> toApply = MobEffects.CONFUSION;
                        var raceInstance = RaceAPI.getRaceFrom(livingEntity).getRace().get();
                        ManasRace race = raceInstance.getRace();
                        // These checks compare against exact registered race objects, so a race
                        // that is only a subclass of one of them keeps the nausea default.
                        if (race == NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get()) {
                            toApply = TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY);
                        }
                        if (race == NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get()) {
                            toApply = TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON);
                        }
                        if (race == NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get()) {
                            toApply = TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN);
                        }
                        // Each effect lasts 60 ticks, which outlasts the 20-tick pulse, so it
                        // stays on a target that remains in range.
                        TensuraMobEffect.addEffect(target,
                                new MobEffectInstance(toApply, 60, strength),
                                livingEntity, this, mode);
                    }
                }
            }
        }


        return true;
    }

}
