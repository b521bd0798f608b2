/*
 * Defines the assassin stage of the salamander line. Its previous evolution is the base
 * salamander, and all three evolution getters plus the next-evolution list point only to the
 * poison spirit. Overriding getConfig with the SalamanderAssassin section sends both the
 * intrinsic-skill loading and the EP requirement to that section. Physical hits from a holder of
 * this race also poison the target.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander.assassin;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.race.custom.salamander.SalamanderRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class SalamanderAssassinRace extends SalamanderRace {

    /**
     * The implicit super() call runs the SalamanderRace constructor first, which sets HARD
     * difficulty.
     */
    public SalamanderAssassinRace() {
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Returns a new mutable list holding only the base salamander.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_POISON_SPIRIT.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_POISON_SPIRIT.get();
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_POISON_SPIRIT.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_POISON_SPIRIT.get());
        return list;
    }

    /**
     * Same loading as the parent, but getConfig here resolves to the SalamanderAssassin section,
     * so only that section's ids are read and unregistered ones are dropped.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        getConfig().getIntrinsicSkills().forEach(id -> {if(SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(id)))
            skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)));});
        return skills;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        return (ConfigRegistry.getConfig(SalamanderConfig.class)).SalamanderAssassin;
    }


    /**
     * A single EP requirement, with its threshold taken from this config section, carries weight
     * 100f. The poison spirit dragon instead splits 50f and 50f between an EP requirement and a
     * boss requirement.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getConfig().getEpRequirement()), 100f);
    }

    /**
     * Only sources that TensuraDamageHelper.isPhysicalAttack accepts add Poison at amplifier 1
     * (Poison II) for 100 ticks, which is 5 seconds at 20 ticks per second. The damage amount is
     * left unchanged, and the method returns true in both branches.
     */
    public boolean onAttackEntity(ManasRaceInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(TensuraDamageHelper.isPhysicalAttack(source))
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
        return true;
    }

}
