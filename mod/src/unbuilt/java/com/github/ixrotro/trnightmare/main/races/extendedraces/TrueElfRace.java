/*
 * Defines an evolved race that follows the divine elf race. It overrides fixed body stats and
 * grants two nullification resistances plus four dragon intrinsic skills. getEvolutionPercentage
 * applies gates in order and returns 0 at the first failure. The gates are a wind spirit at level
 * 2 or above, a mastered Possession skill, and elemental and elder essence counts from the server
 * player's stats that reach their config values. After that it reports base EP as a percentage of
 * the true elf EP target. getRequirementsForRendering lists five menu lines matching those
 * conditions.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.elf.DivineElfRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class TrueElfRace extends DivineElfRace {
    @Override
    public double getBaseHealth() {
        // Returning the long 8000L through a double method yields exactly 8000.0.
        return 8000L;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        // The spiritual health multiplier is 8, the same as the dwarf and slime drake races.
        return 8;
    }

    @Override
    public float getPlayerSize() {
        return 2F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // Widening turns 0.12F into about 0.11999999731779099, and the sprint speed's 0.45F into
        // about 0.44999998807907104.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }


    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Six skills are added on each call: the two nullification resistances, then DRAGON_MODE,
        // DRAGON_EYE, DRAGON_EAR and DRAGON_SKIN, each resolved from its registry object at call
        // time.
        List<TensuraSkill> list = new ArrayList();
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_EYE.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_EAR.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_SKIN.get());
        return list;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList();
        // The divine elf race, fetched from the race registry by its id, is the only predecessor
        // returned.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ELF.getId()));
        return list;
    }
    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        // The order is EP, elemental, elder, possession and then wind spirit, with the spirit line
        // last.
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.possession"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.wind_spirit"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // Evaluation happens only for a ServerPlayer; any other Player gets the final return of 0.
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // The level read here is for the wind element, although the variable is named
            // earthSpiritVAl. A level below 2 returns 0.0 before anything else is checked.
            int earthSpiritVAl = TensuraSkillCapability.getSpiritLevel(player, MagicElemental.WIND.getId());
            if (earthSpiritVAl < 2) {
                return 0.0;
            }
            // Possession has to be mastered; holding the skill without mastery returns 0.
            boolean possession = SkillUtils.isSkillMastered(player, IntrinsicSkills.POSSESSION.get());
            if (!possession) {
                return 0;
            }
            // How many of each essence the player has consumed so far
            int elemeSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            // The elemental count in elemeSVal is checked against ExtendedSoulReq, and the elder
            // count against ExtendedElderReq.
            int elderSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double sReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
            double eReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());

            // The counts widen to double for the comparison. With both requirements set to 8,
            // counts of 8 and 7 still return 0.
            if (elemeSVal < sReqs || elderSVal < eReqs) {
                return 0;
            }

            // The final value is baseEP*100 divided by EPToTrueElf, for example 150000*100/500000
            // = 30. A target of 0 makes the double division yield Infinity, or NaN when base EP is
            // also 0.
            return (TensuraPlayerCapability.getBaseEP(player) * 100) / (double) (NightmareRacesConfig.INSTANCE.EPToTrueElf.get());
        }

        return 0;
    }
}
