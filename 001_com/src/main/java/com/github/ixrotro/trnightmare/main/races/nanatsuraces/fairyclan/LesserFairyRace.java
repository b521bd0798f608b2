package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** First fairy stage; base class of the whole fairy clan. */
public class LesserFairyRace extends NightmareDefaultRace {

    protected LesserFairyRace(NightmareRaceStats stats) {
        super(ManasRace.Difficulty.INTERMEDIATE, stats);
    }

    public LesserFairyRace() {
        this(NightmareAttributeStats.LESSER_FAIRY);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.WIND_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY);
    }

    /** Flight toggle shared by the fairy line (not in spectator or creative mode). */
    public void raceAbility(Player entity) {
        if (entity.isSpectator() || entity.isCreative()) return;
        Level level = entity.level();
        boolean fly = !entity.getAbilities().mayfly;
        entity.getAbilities().mayfly = fly;
        entity.getAbilities().flying = fly;
        entity.onUpdateAbilities();
        level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /** Wind spirits are favoured: greater-level wind spirits are guaranteed, other wind levels get twice the chance. */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WIND)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0D;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }
}
