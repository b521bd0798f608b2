/*
 * Defines the top fox stage, reached from Soul Beast, at HARD difficulty. Its settings come from a
 * lazily cached DivineFox section of MysticFoxConfig, which supplies the EP needed to evolve into
 * it. It offers no further evolution, marks itself divine, and matches only the divine race tag.
 */
package com.github.ixrotro.trnightmare.race.foxrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.MysticFoxConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DivineFoxRace extends FoxRaceBase {

    /**
     * Stays null until getCfg first runs, then keeps whichever section that call chose.
     */
    private MysticFoxConfig.DivineFox cfg;
    /**
     * Unlike the no-argument constructor, this one does not call applyDefaultAttributeModifiers.
     */
    public DivineFoxRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Fixes the difficulty at HARD, then applies the default attribute modifiers once the super
     * constructor has run.
     */
    public DivineFoxRace() {
        this(Difficulty.HARD);
        applyDefaultAttributeModifiers();;
    }

    /**
     * Looks up the config only on the first call. If the registry returns null, a new DivineFox
     * section with its own field values is cached instead, and it is never replaced on later
     * calls.
     */
    private MysticFoxConfig.DivineFox getCfg() {
        if (cfg == null) {
            MysticFoxConfig full = ConfigRegistry.getConfig(MysticFoxConfig.class);
            cfg = full != null ? full.DivineFox : new MysticFoxConfig.DivineFox();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance race, LivingEntity entity) {
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance race, LivingEntity entity) {
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance race, LivingEntity entity) {
        // List.of() is immutable, so callers cannot add entries to the result.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance race, LivingEntity entity) {
        return List.of(NeoNightmareRaces.SOUL_BEAST.get());
    }

    public boolean isDivine() {
        return true;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // A single EP requirement, read from the cached config, carries the whole weight of 100.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100f);
    }

    /**
     * Mixes Tensura's IntrinsicSkills with this mod's class of the same name, so the mod's two
     * entries use full package names.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance previousRace, LivingEntity living) {
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.BEAST_UNIFICATION.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.BEAST_DOMINATION.get());
        return skills;
    }

    /**
     * Returns true only for the divine tag; a null tag or any other tag gives false, since super
     * is not consulted.
     */
    public boolean is(TagKey<ManasRace> tagKey) {
        return tagKey != null && tagKey.equals(TensuraRaceTags.DIVINE);
    }

}
