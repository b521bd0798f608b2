/*
 * Top of the one-eyed branch, extending OneEyedGod with its own stats, five resistance skills and
 * earth-favoured spirit odds. Its previous race is set to ONE_EYED_GOD and its next list is empty.
 * Progress toward it is base EP measured against a configured EPToGodOfEarth threshold and shown
 * as one EP requirement line. The default, awakening and harvest-festival evolutions are not
 * overridden, so they come from OneEyedGod.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.mutant;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class GodOfEarth extends OneEyedGod{

    public GodOfEarth() {
        super();
    }

    @Override
    public double getBaseHealth() {
        return 4500.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3;
    }

    @Override
    public float getPlayerSize() {
        return 5.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 45;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 40;
    }

    @Override
    public double getKnockbackResistance() {
        return 5.0;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        // A new list holding a single registry lookup is built on each call, replacing whatever
        // OneEyedGod returns as previous races.
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ONE_EYED_GOD));
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // The list is empty, so no next race is listed after this one.
        List<Race> list = new ArrayList<>();
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Base EP as a percentage of the configured threshold: 90,000 EP against 90,000 gives
        // 100.0, and more EP pushes the value past 100 because nothing caps it.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0 / NightmareRacesConfig.INSTANCE.EPToGodOfEarth.get();
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player){
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        // Earth GREATER spirits are fixed at 100, and lower earth levels get twice OneEyedGod's
        // chance, so 25 becomes 50. Other elements keep the inherited chance.
        if (elemental.equals(MagicElemental.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(elemental, level) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }
}
