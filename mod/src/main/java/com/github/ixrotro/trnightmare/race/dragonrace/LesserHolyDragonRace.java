/*
 * Defines the holy branch of the lesser dragon, whose only previous race is LESSER_DRAGON and
 * whose only next race is MEDIUM_HOLY_DRAGON. Both evolution thresholds come from its lazily
 * loaded config section: an EP amount and a number of holy essence items to consume.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public class LesserHolyDragonRace extends DragonRaceBase {

    /**
     * Cached config section; stays null until getCfg is first called.
     */
    private DragonConfig.LesserHolyDragon cfg;
    
    public LesserHolyDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    public LesserHolyDragonRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.LesserHolyDragon getCfg() {
        // If ConfigRegistry returns null, defaults are used and cached, so a config registered
        // later is not picked up by this instance.
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            this.cfg = full != null ? full.LesserHolyDragon : new DragonConfig.LesserHolyDragon();
        }
        return this.cfg;
    }

    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    /**
     * Fixed target independent of the entity; getHarvestFestivalEvolution delegates here.
     */
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.MEDIUM_HOLY_DRAGON.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return this.getDefaultEvolution(previous, entity);
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.MEDIUM_HOLY_DRAGON.get());
    }

    /**
     * Mirrors LesserDragonRace.getNextEvolutions, which lists LESSER_HOLY_DRAGON.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.LESSER_DRAGON.get());
    }

    /**
     * EP and holy essence each weigh 50.0F; the essence uses ItemConsumeRequirement, whereas the
     * ender and nether variants use ItemCarryingRequirement. Both thresholds are read through
     * getCfg, so they come from the cached section.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ins, LivingEntity sender) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement((Item) NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().getHolyEssenceRequirement()), 50.0F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        // Holy Lightning comes from this mod's HolyMagics registry and is granted alongside the
        // intrinsic and resistance skills.
        list.add(HolyMagics.HOLY_LIGHTNING.get());
        // Fully qualified to avoid clashing with the imported Tensura IntrinsicSkills.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
