/*
 * Defines the Manas race, the final stage of the line after EinherjarRace. It swaps in the Manas
 * section of ManasRaceConfig for attribute values, ends the evolution chain, sets a fixed
 * three-part requirement for reaching it, and adjusts the inherited intrinsic skills depending on
 * whether a player counts as named. Because this class's simple name matches the library race
 * type, that type is written fully qualified wherever it is meant.
 */
package com.github.ixrotro.trnightmare.race.custom.Manas;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.canonraces.ManasRaceConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ManasRace extends EinherjarRace {

    /**
     * Separate from EinherjarRace's private cfg; left without an initializer so a value cached
     * during the superclass constructor is not reset afterwards.
     */
    private ManasRaceConfig.Manas cfg;

    public ManasRace(io.github.manasmods.manascore.race.api.ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public ManasRace() {
        // Einherjar's Difficulty constructor already applies the Manas values; this applies them
        // a second time.
        super(io.github.manasmods.manascore.race.api.ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Reads ManasRaceConfig through ConfigRegistry on first use and caches only its Manas section.
     */
    private ManasRaceConfig.Manas getCfg() {
        if (this.cfg == null) {
            ManasRaceConfig full = ConfigRegistry.getConfig(ManasRaceConfig.class);
            this.cfg = full.Manas;
        }
        return this.cfg;
    }

    @Override
    public void applyDefaultAttributeModifiers() {
        ManasLineRaceAttributes.applyWithoutScale(this, getDefaultConfig());
    }

    /**
     * Overriding this, rather than the private getCfg, is what makes the inherited attribute
     * application use the Manas values.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    @Nullable
    public io.github.manasmods.manascore.race.api.ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        // Null, together with an empty getNextEvolutions, marks the end of the line. Awakening and
        // harvest-festival evolutions return null too, where EinherjarRace's name this race.
        return null;
    }

    @Override
    @Nullable
    public io.github.manasmods.manascore.race.api.ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return null;
    }

    @Override
    @Nullable
    public io.github.manasmods.manascore.race.api.ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return null;
    }

    /**
     * Empty, so no race follows Manas.
     */
    @Override
    public List<io.github.manasmods.manascore.race.api.ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return List.of();
    }

    /**
     * Only EINHERJAR is listed as a predecessor; List.of would throw if that lookup returned null.
     */
    @Override
    public List<io.github.manasmods.manascore.race.api.ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return List.of(ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR));
    }

    /**
     * Replaces the inherited requirement lookup with a fixed immutable map of awakening, being
     * named and having a physical body, each weighted 50.0F; no config value is read.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRaceInstance, LivingEntity entity) {
        return Map.of(
                new EvolutionRequirement.AwakenRequirement(), 50.0F,
                new EvolutionRequirement.NamedRequirement(), 50.0F,
                new EvolutionRequirement.PhysicalBodyRequirement(), 50.0F
        );
    }

    /**
     * Fixed respawn point: the overworld with the default grass block state, whatever the instance
     * or entity.
     */
    public Pair<ResourceKey<Level>, BlockState> getRespawnDimension(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return Pair.of(Level.OVERWORLD, Blocks.GRASS_BLOCK.defaultBlockState());
    }


    /**
     * Starts from a mutable copy of EinherjarRace's list. For a player whom ManasLineRaceHelper
     * reports as named, CONCEPTUAL_EXISTENCE is removed and DIVINE_WISDOM_CORE added; every entity
     * then gets DIVINE_KI_RELEASE. So a named player whose parent list is [CONCEPTUAL_EXISTENCE]
     * ends with [DIVINE_WISDOM_CORE, DIVINE_KI_RELEASE], and a non-player gets the parent list
     * plus DIVINE_KI_RELEASE.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>(super.getIntrinsicSkills(manasRaceInstance, entity));
        if (entity instanceof Player player) {
            if (ManasLineRaceHelper.isNamed(player)) {
                // List.remove drops only the first match and does nothing if the skill is absent.
                skills.remove(IntrinsicSkills.CONCEPTUAL_EXISTENCE.get());
                skills.add(IntrinsicSkills.DIVINE_WISDOM_CORE.get());
            }
        }
        // This one comes from Tensura's IntrinsicSkills registry, named in full because the
        // imported IntrinsicSkills is this mod's; it is added outside the player check.
        skills.add(io.github.manasmods.tensura.registry.skill.IntrinsicSkills.DIVINE_KI_RELEASE.get());
        return skills;
    }

    @Override public boolean hasGuaranteeElemental() { return true; }
    /**
     * For WATER, GREATER gives 100 and lower levels double the parent chance, so 7 becomes 14;
     * other elements keep the parent chance, so EinherjarRace's wind rule does not apply here.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WATER)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : (RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2);
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * Here ManasRace means this class, so the parameter is a tag of this class. Returns true only
     * for the DIVINE and SPIRITUAL race tags and false for null or any other tag.
     */
    public boolean is(TagKey<ManasRace> raceTag) {
        return raceTag != null && (raceTag.equals(TensuraRaceTags.DIVINE) || raceTag.equals(TensuraRaceTags.SPIRITUAL));
    }
}
