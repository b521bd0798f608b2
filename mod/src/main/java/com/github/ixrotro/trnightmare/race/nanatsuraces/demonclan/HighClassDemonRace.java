/*
 * Third stage of the demon clan chain, between MidClassDemonRace and four terminal branches.
 * getCfg loads the HighClassDemon section of DemonClanConfig on first use and caches it for
 * getDefaultConfig and the requirement map. The awakening and harvest festival targets are
 * inherited from MidClassDemonRace and resolve through this class's default, DEMON_KNIGHT.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

public class HighClassDemonRace extends MidClassDemonRace {
    /**
     * Private, so it shadows rather than replaces the parent's cache; MidClassDemonRace's methods
     * still read the MidClassDemon section through their own getCfg.
     */
    private DemonClanConfig.HighClassDemon cfg;
    private DemonClanConfig.HighClassDemon getCfg() {
        // Only the first call reaches ConfigRegistry; later calls reuse the cached section object.
        if (this.cfg == null) {
            DemonClanConfig full = ConfigRegistry.getConfig(DemonClanConfig.class);
            this.cfg = full.HighClassDemon;
        }
        return this.cfg;
    }
    public HighClassDemonRace() { this.applyDefaultAttributeModifiers(); }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Alignment getAlignment() { return Alignment.MAJIN; }
    public boolean isMajin() { return true; }

    /**
     * Builds a fresh mutable list on each call and does not call super, so MidClassDemonRace's
     * skills are not part of this result.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ExtraSkills.BLACK_FLAME.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());

        return list;
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // DEMON_KNIGHT, listed first, is also what getDefaultEvolution returns.
        return List.of(NeoNightmareRaces.DEMON_KNIGHT.get(), NeoNightmareRaces.ROYAL_DEMON.get(), NeoNightmareRaces.TEN_COMMANDMENT.get(), NeoNightmareRaces.HELL_RIZER.get());
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.MID_CLASS_DEMON.get());
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {return NeoNightmareRaces.DEMON_KNIGHT.get(); }

    /**
     * Both entries read the same cached section, weighted 50f each for a total of 100f; Map.of
     * rejects duplicate keys and nulls, so the two requirement objects must stay distinct and
     * non-null.
     */
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity player) {
        DemonClanConfig.HighClassDemon cfg = this.getCfg();
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), cfg.essenceRequirement), 50f
        );
    }
}
