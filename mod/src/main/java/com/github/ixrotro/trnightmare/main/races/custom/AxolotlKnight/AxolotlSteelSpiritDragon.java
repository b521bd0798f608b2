/*
 * Final race of the axolotl knight line, reached from EmperorAxolotlKnight. It overrides only the
 * previous-evolution list, intrinsic skills, elemental spirit odds and EP gate. Every other hook,
 * including the forward evolution methods, is inherited from EmperorAxolotlKnight. It has only a
 * no-argument constructor with fixed stats, so a subclass could not supply a different stat block.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class AxolotlSteelSpiritDragon extends EmperorAxolotlKnight{

    /**
     * Passes the steel-spirit-dragon stats through EmperorAxolotlKnight's protected constructor
     * and on up the chain.
     */
    public AxolotlSteelSpiritDragon() {
        super(NightmareAttributeStats.AXOLOTT_STEEL_SPIRIT_DRAGON);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The only earlier stage is EmperorAxolotlKnight.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.EMPEROR_AXOLOTL_KNIGHT));
        return list;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a fresh list of eight skills without calling super, so none of the Emperor
        // stage's skills carry over. The first six are nullification skills from Tensura's
        // ResistanceSkills.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());

        // These two come from the mod's own IntrinsicSkills registry, not the Tensura class of the
        // same name used by AxolotlKnight.
        list.add(IntrinsicSkills.STEEL_KI_RELEASE.get());
        list.add(IntrinsicSkills.STEEL_DRAGON_ARMOR.get());
        return list;
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Same water rule as the earlier stages: GREATER gives a fixed 100, and other levels
        // double the parent chance, so 10 becomes 20.
        if (elemental.equals(Element.WATER)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100d:RaceElementalSpiritsCompat.defaultParentChance(elemental,level)*2;
        }
        // All other elements use the parent chance as is.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous,
            LivingEntity entity
    ) {
        // Requires only EP, read from the config on each call. The previous and entity arguments
        // are not used.
        return NightmareEvolutionHelper.epOnly(
                NightmareRacesConfig.INSTANCE.EPToAxolotlSteelSpiritDragon.get()
        );
    }
}
