/*
 * Defines a race reached from HigherFairyRace that leads on to the Slayer Fairy race. It sets the
 * MAJIN alignment and grants four intrinsic skills. It names Slayer Fairy as its single next step
 * through the listed, default, awakening and harvest-festival paths alike. Its numbers come from
 * the DarkFairy section of FairyClanConfig, fetched once and cached, and feed both
 * getDefaultConfig and a three-part evolution requirement of EP, life essence and daemon essence.
 * SlayerFairyRace extends this class, so anything that subclass does not override, such as the
 * alignment, comes from here.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.slayer;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DarkFairyRace extends HigherFairyRace {

    public DarkFairyRace() {
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public Alignment getAlignment() {
        // MAJIN alignment; subclasses that do not override this method, such as SlayerFairyRace,
        // keep it.
        return Alignment.MAJIN;
    }

    /**
     * Lazily filled DarkFairy config section; it is private, so a subclass keeps its own cache and
     * getCfg instead of sharing this one.
     */
    private FairyClanConfig.DarkFairy cfg;
    private FairyClanConfig.DarkFairy getCfg() {
        // Fetched on the first call and reused afterwards; every later call returns the same
        // section object without touching the registry.
        if (cfg == null) {
            FairyClanConfig full = ConfigRegistry.getConfig(FairyClanConfig.class);
            cfg = full.DarkFairy;
        }
        return cfg;
    }
    @Override
    public io.github.manasmods.tensura.config.race.RaceConfig.Default getDefaultConfig(){
        // A subclass that overrides this method reports its own config section instead of this
        // one.
        return getCfg();
    }
    
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // Built new on each call. VIOLENT_BREAK comes from the battlewill utility arts registry
        // while the other three are resistance and extra skills, and all four are returned
        // together as this race's intrinsic set.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        list.add(UtilityArts.VIOLENT_BREAK.get());
       
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // Slayer Fairy is the only listed next evolution, and the three evolution getters below
        // return the same race, so every path leads to it.
        list.add(NeoNightmareRaces.SLAYER_FAIRY.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // Higher Fairy is the single listed predecessor, the same race this class extends.
        list.add(NeoNightmareRaces.HIGHER_FAIRY.get());
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SLAYER_FAIRY.get();
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return NeoNightmareRaces.SLAYER_FAIRY.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return NeoNightmareRaces.SLAYER_FAIRY.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Three weighted requirements: EP at 34 plus two item costs at 33 each, totaling 100, so
        // EP carries a slightly larger share than either essence. The thresholds and item counts
        // come from the cached DarkFairy section. Map.of gives no fixed iteration order and throws
        // on duplicate or null keys.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 34.0F,

                new EvolutionRequirement.ItemConsumeRequirement(
                        NightmareMobDrops.LIFE_ESSENCE.get(),
                        getCfg().essenceRequirementLife), 33.0F,

                new EvolutionRequirement.ItemConsumeRequirement(
                        TensuraMobDropItems.DAEMON_ESSENCE.get(),
                        getCfg().essenceRequirementDaemon), 33.0F
        );
    }
}
