/*
 * Defines the last stage of the poison line, reached from the poison spirit race. All three
 * evolution getters return null and the next-evolution list is empty, so nothing follows it. Its
 * PoisonDragon config section supplies the intrinsic skills and both evolution requirements, and
 * Dragonification is always in the skill list. Physical hits apply Fatal Poison rather than the
 * assassin's plain Poison, and the is method answers true for the DIVINE race tag.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander.assassin;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class SalamanderPoisonSpiritDragonRace extends SalamanderPoisonSpiritRace {

    public SalamanderPoisonSpiritDragonRace() {
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Lists the poison spirit race as the only previous stage.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_POISON_SPIRIT.get());
        return list;
    }

    /**
     * Null here and in the two getters below means this race has no further automatic evolution.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    /**
     * List.of returns an immutable list, unlike the ArrayLists the earlier stages build, so a
     * caller that tries to add to it gets UnsupportedOperationException.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        getConfig().getIntrinsicSkills().forEach(id -> {if(SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(id)))
            skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)));});
        ManasSkill dragonification = IntrinsicSkills.DRAGONIFICATION.get();
        // The contains check keeps Dragonification from appearing twice. Config ids [a, b] give
        // [a, b, Dragonification], while a config that already lists it is returned as loaded.
        if(!skills.contains(dragonification))
            skills.add(dragonification);
        return skills;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        return (ConfigRegistry.getConfig(SalamanderConfig.class)).PoisonDragon;
    }

    /**
     * Both requirements read the PoisonDragon section, the EP one through getConfig and the boss
     * one directly, and each carries weight 50f.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getConfig().getEpRequirement()),
                50f,
                new EvolutionRequirement.BossRequirement(ConfigRegistry.getConfig(SalamanderConfig.class).PoisonDragon.bossRequirement),
                50f);
    }

    /**
     * Uses the assassin's physical-only trigger, 100-tick duration and amplifier 1, but applies
     * Tensura's Fatal Poison, looked up through getReference.
     */
    @Override
    public boolean onAttackEntity(ManasRaceInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(TensuraDamageHelper.isPhysicalAttack(source))
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), 100, 1));
        return true;
    }

    /**
     * A null tag gives false before equals is reached, and any tag other than
     * TensuraRaceTags.DIVINE also gives false.
     */
    public boolean is(TagKey<ManasRace> race) {
        return race != null && race.equals(TensuraRaceTags.DIVINE);
    }
}
