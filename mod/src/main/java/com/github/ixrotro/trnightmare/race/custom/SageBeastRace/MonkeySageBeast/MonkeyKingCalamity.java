/*
 * Defines the final stage of the monkey sage-beast chain, reached from Chaos Born Sage with an EP
 * threshold from config as its requirement. It reuses ChaosBornSage's protected constructor to
 * supply its own stats. It overrides every evolution query so that no further evolution exists.
 */
package com.github.ixrotro.trnightmare.race.custom.SageBeastRace.MonkeySageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class MonkeyKingCalamity extends ChaosBornSage {
    public MonkeyKingCalamity() {
        super(NightmareAttributeStats.MONKEY_KING_CALAMITY);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Replaces ChaosBornSage's list rather than extending it, which is why ULTRA_INSTINCT is
        // added again here. Magic resistance and ultraspeed regeneration give way to their
        // nullification and infinite forms.
        List<TensuraSkill> intrinsicSkills = new ArrayList<>();

        intrinsicSkills.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        intrinsicSkills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        intrinsicSkills.add(ExtraSkills.INFINITE_REGENERATION.get());
        intrinsicSkills.add(ExtraSkills.ULTRA_INSTINCT.get());

        return intrinsicSkills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE));
        return list;
    }
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // This empty list, together with the three null evolutions below, marks the race as
        // terminal: a caller asking for any evolution route gets nothing to move to.
        return new ArrayList<>();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return null;
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return null;
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The threshold comes from the config entry named for this race and is read on each call,
        // so it tracks the current config value.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToMonkeyKingCalamity.get());
    }
}
