/*
 * Defines a slime-line race built on the mod's own NightmareDefaultRace rather than on a Tensura
 * divine race. Construction passes a difficulty and a NightmareAttributeStats entry to the parent.
 * When default attribute modifiers are applied, a jump-boost level adds jump strength and safe
 * fall distance on top of the parent's modifiers. The race evolves from the Tensura slime into
 * SERPENT_ZINNIA_SLIME. The next-evolution list and the default evolution both name that same
 * race. Its requirements come from a helper that takes no config value.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SerpentSlimeRace extends NightmareDefaultRace {

    /**
     * This constructor is protected so that subclasses can supply their own difficulty and stats
     * while reusing this class's behaviour.
     */
    protected SerpentSlimeRace(Difficulty difficulty, NightmareRaceStats attrStats) {
        super(difficulty, attrStats);
    }

    public SerpentSlimeRace() {
        // The public no-argument constructor fixes the difficulty at INTERMEDIATE and the stats at
        // NightmareAttributeStats.SERPENT_SLIME.
        this(Difficulty.INTERMEDIATE, NightmareAttributeStats.SERPENT_SLIME);
    }

    // Jump boost level; scales the jump strength and safe fall distance bonuses
    protected int jumpBoostLevel() {
        // Subclasses can override this hook. Both modifiers in applyDefaultAttributeModifiers
        // scale with the value it returns.
        return 4;
    }

    @Override
    public void applyDefaultAttributeModifiers() {
        // The parent's modifiers are applied first, and the two jump-related modifiers are added
        // on top of them.
        super.applyDefaultAttributeModifiers();
        int JUMP_BOOST_LEVEL = jumpBoostLevel();
        // Both modifiers use ADD_VALUE and the shared DEFAULT_RACE_ID. With a level of 4, jump
        // strength rises by 0.1 * 4 = 0.4 and safe fall distance rises by 4.
        this.addAttributeModifier(Attributes.JUMP_STRENGTH, TensuraRace.DEFAULT_RACE_ID, 0.1 * JUMP_BOOST_LEVEL, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, TensuraRace.DEFAULT_RACE_ID, JUMP_BOOST_LEVEL, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> tensuraSkills = new ArrayList<>();
        // Unlike the divine races here, this race grants resistances rather than nullifications:
        // flame attack resistance and magic resistance.
        tensuraSkills.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        tensuraSkills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        return tensuraSkills;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The only next evolution is SERPENT_ZINNIA_SLIME, the same race getDefaultEvolution
        // returns.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SERPENT_ZINNIA_SLIME));
        return list;
    }

    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The predecessor is the base Tensura slime, looked up by its id.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.SLIME.getId()));
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        // Although the return type is declared @Nullable, this method always asks the compat
        // lookup for SERPENT_ZINNIA_SLIME, so any null can only come from that lookup.
        return ManasRaceRegistryCompat.get(NightmareRaces.SERPENT_ZINNIA_SLIME);
    }

    @Override
    protected @Nullable Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity living) {
        // Unlike the other races in this package, no config EP value is passed here. The helper
        // alone decides the requirement map, and both arguments go unused.
        return NightmareEvolutionHelper.serpentSlime();
    }
}
