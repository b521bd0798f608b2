/*
 * Defines a lesser-daemon-based race that looks up its config lazily from the ManasRaceConfig
 * registry and caches it in a field. Every evolution route leads to PARALLEL_EXISTENCE, and its
 * spirit chances favour flame. getDefaultConfig goes through getCfg, so the config registry must
 * be ready before the first call to it. The other overrides return fixed answers that ignore the
 * race instance and the entity passed in.
 */
package com.github.ixrotro.trnightmare.race.custom;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.canonraces.ManasRaceConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.demon.LesserDaemonRace;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BodyDoubleRace extends LesserDaemonRace {
    /**
     * Cache filled on the first getCfg call; it stays null until then.
     */
    private ManasRaceConfig.BodyDouble cfg;

    public BodyDoubleRace(Difficulty difficulty){
        super(difficulty);
    }
    /**
     * Only the no-argument constructor fixes the difficulty at HARD and applies the default
     * attribute modifiers; the other constructor leaves modifiers to its caller.
     */
    public BodyDoubleRace() {
        super(Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    private ManasRaceConfig.BodyDouble getCfg(){
         // Fetches the config once; if the BodyDouble section is itself null, the lookup repeats
         // on every call.
         if(cfg==null) {
             ManasRaceConfig full = ConfigRegistry.getConfig(ManasRaceConfig.class);
             cfg = full.BodyDouble ;
         }
            return cfg;
    }
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Pair<ResourceKey<Level>, BlockState> getRespawnDimension(ManasRaceInstance instance, LivingEntity owner) {
        // The respawn target is the overworld with a grass block state for any instance or owner.
        return Pair.of(Level.OVERWORLD,Blocks.GRASS_BLOCK.defaultBlockState());
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance,LivingEntity livingEntity) {
        return List.of(ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE));
    }
    /**
     * Builds a new list on each call holding magic resistance, Conceptual Existence and self
     * regeneration, so a caller may change it without affecting later calls.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(IntrinsicSkills.CONCEPTUAL_EXISTENCE.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        return list;
    }



    public boolean hasGuaranteeElemental(){
        return true;
    }
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level){
        // Flame at GREATER level is a flat 100.0, and flame at any other level doubles the default
        // parent chance, e.g. 15.0 becomes 30.0; every other element keeps the default chance
        // unchanged.
        if(elemental.equals(Element.FLAME)){
            return level.equals( SpiritualMagic.SpiritLevel.GREATER)?100.0:RaceElementalSpiritsCompat.defaultParentChance(elemental,level)*2.0;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }
}
