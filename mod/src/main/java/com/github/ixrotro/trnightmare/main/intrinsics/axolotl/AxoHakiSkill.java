/*
 * Implements a held intrinsic aura for axolotl, salamander and dragon-line races. While the key is
 * held, onHeld plays a sound and spawns aura particles on every call. Every 20 held ticks, if the
 * holder still has energy, it grants mastery and puts a 3-second effect on each non-allied living
 * entity within 5 blocks. The effect's amplifier comes from the target's maximum EP relative to
 * the holder's, and the effect type comes from the holder's exact dragon race.
 */
package com.github.ixrotro.trnightmare.main.intrinsics.axolotl;

import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
import com.github.ixrotro.trnightmare.main.races.custom.SalamanderRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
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

    /**
     * True when the race is an instance of one of the seven listed race classes; an entity with no
     * race maps to null, which fails every instanceof, so the result is false.
     */
    public static boolean isDragonLine(net.minecraft.world.entity.LivingEntity living) {
        io.github.manasmods.manascore.race.api.ManasRace race = io.github.manasmods.manascore.race.api.RaceAPI.getRaceFrom(living)
                .getRace().map(io.github.manasmods.manascore.race.api.ManasRaceInstance::getRace).orElse(null);
        return race instanceof com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase
                || race instanceof com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.FiendDrakeRace
                || race instanceof com.github.ixrotro.trnightmare.main.races.magiraces.origindragon.OriginDragonRace
                || race instanceof com.github.ixrotro.trnightmare.race.custom.axolotl.knight.AxolotlSteelSpiritDragonRace
                || race instanceof com.github.ixrotro.trnightmare.race.custom.axolotl.wizard.AxolotlWaterSpiritDragonRace
                || race instanceof com.github.ixrotro.trnightmare.race.custom.salamander.assassin.SalamanderPoisonSpiritDragonRace
                || race instanceof com.github.ixrotro.trnightmare.race.custom.salamander.warlock.SalamanderFireSpiritDragonRace;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {

        // Any other race gets false and no sound, particles or effects.
        if(RaceAPI.getRaceFrom(living).getRace().isPresent() &&
                (RaceAPI.getRaceFrom(living).getRace().get().getRace() instanceof AxolotlRace ||
                        RaceAPI.getRaceFrom(living).getRace().get().getRace() instanceof SalamanderRace ||
                        isDragonLine(living)))
        {
            living.level().playSound(null, living.getX(), living.getY(), living.getZ(), TensuraSoundEvents.ACID_SIZZLE.get(), SoundSource.PLAYERS, 0.5F, 0.5F);

            // Aura size follows the holder's scale attribute: 16 at scale 1.0 and 12 at 0.75.
            double size = living.getAttributeValue(Attributes.SCALE) * 16.0;
            // Salamanders get the crimson aura, and every other qualifying race gets the acid
            // aura. Race presence was already checked above, so get() has a value here and below.
            if(RaceAPI.getRaceFrom(living).getRace().get().getRace() instanceof SalamanderRace) {
                TensuraParticleHelper.addServerAuraParticles(living, TensuraParticleUtils.getCrimsonAura(0.5F, (float) size, -0.3F), 5, 0.01, 3);
            }
            else {
                TensuraParticleHelper.addServerAuraParticles(living, TensuraParticleUtils.getAcidAura(0.5F, (float) size, -0.3F), 5, 0.01, 3);
            }
            // Because heldTicks > 0 excludes tick 0, the first pulse comes at tick 20, then 40, 60
            // and so on.
            if(heldTicks % 20 == 0 && !EnergyHelper.isOutOfEnergy(living, instance, mode) && heldTicks > 0)
            {
                this.addMasteryPoint(instance, living);
                // The bounding box grows by 5 blocks on every side; the holder, dead entities and
                // allies are excluded.
                List<LivingEntity> list = living.level().getEntitiesOfClass(LivingEntity.class, living.getBoundingBox().inflate(5.0), (entity) -> {
                    return !entity.is(living) && entity.isAlive() && !entity.isAlliedTo(living);
                });
                if (!list.isEmpty()) {
                    double ownerEP= EnergyHelper.getMaxEP(living);

                    for (LivingEntity target : list) {
                        if (target instanceof Player) {
                            Player player = (Player)target;
                            // Players with invulnerable abilities, such as creative players, are
                            // skipped.
                            if (player.getAbilities().invulnerable) {
                                continue;
                            }
                        }

                        double targetEP = EnergyHelper.getMaxEP(target);
                        // The rounded EP ratio, capped at 3, becomes the amplifier. A target with
                        // 250 EP against an owner with 100 gives round(2.5) = 3, which is level
                        // IV. A target with 40 against 100 gives 0, which is level I. Stronger
                        // targets therefore receive a stronger effect.
                        int difference = (int)Math.round(targetEP / ownerEP);
                        if (difference > 3) {
                            difference = 3;
                        }

                        if (difference >= 0.0) {
                            // Nausea is the default for any race not matched below; the three
                            // checks compare against different registered races, so at most one
                            // replaces it.
                            Holder<MobEffect> effect = MobEffects.CONFUSION;
                            ManasRace race = RaceAPI.getRaceFrom(living).getRace().get().getRace();
                            if(race == NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get())
                            {
                                effect = TensuraMobEffects.FRAGILITY;
                            }
                            if(race == NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get())
                            {
                                effect = TensuraMobEffects.FATAL_POISON;
                            }
                            if(race == NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get())
                            {
                                effect = TensuraMobEffects.BLACK_BURN;
                            }
                            // Lasts 60 ticks, which is 3 seconds, and records the holder, this
                            // skill and the mode as its source.
                            TensuraMobEffect.addEffect(target, new MobEffectInstance(effect, 60, difference), living, this, mode);
                        }
                    }
                }
            }
            // Returns true for qualifying races on every call, including calls that trigger no
            // pulse.
            return true;
        }
        else
        {
            return false;
        }
    }
}
