/*
 * Defines an evolved race that follows the divine dwarf race, with fixed body stats and only the
 * two nullification resistances as intrinsic skills. getEvolutionPercentage runs a chain of gates,
 * and any failed gate returns 0. The player must have an earth spirit at level 2 or above and a
 * mastered Possession skill. Its elemental and elder essence counts, read from the server player's
 * stats, must also reach their config values. Only then is base EP turned into a percentage of the
 * true dwarf EP target. getRequirementsForRendering lists five menu lines for these conditions.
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
import com.github.manasmods.tensura.race.dwarf.DivineDwarfRace;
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

public class TrueDwarfRace extends DivineDwarfRace {
    @Override
    public double getBaseHealth() {
        // The long 8000L widens to a double value of exactly 8000.0.
        return 8000L;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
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
        // After widening, the float 0.12F reads as about 0.11999999731779099; 0.45F for sprint
        // behaves likewise.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // The list is fresh on each call and holds just the two nullification resistances, with no
        // extra intrinsic skill.
        List<TensuraSkill> list = new ArrayList();
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        return list;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList();
        // The divine dwarf race, looked up in the race registry by its id, is the single
        // predecessor.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_DWARF.getId()));
        return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // There are five keys in a fixed order: EP, elemental, elder, possession and earth spirit.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.possession"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.earth_spirit"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // Only a ServerPlayer is evaluated; any other Player falls through to 0.
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // The spirit check runs before the stats are read, so a player without the spirit
            // returns early. A level of 1 gives 0.0, while 2 or more continues.
            int earthSpiritVAl = TensuraSkillCapability.getSpiritLevel(player, MagicElemental.EARTH.getId());
            if (earthSpiritVAl < 2) {
                return 0.0;
            }
            // Possession must be mastered, not just learned, for the check to pass.
            boolean possession = SkillUtils.isSkillMastered(player, IntrinsicSkills.POSSESSION.get());
            if (!possession) {
                return 0;
            }
            // How many of each essence the player has consumed so far
            int elemeSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            // The elemental count is held in elemeSVal and must reach the ExtendedSoulReq setting,
            // while the elder count must reach ExtendedElderReq.
            int elderSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double sReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
            double eReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());

            // Both counts widen to double for the comparison. If either one falls short, the
            // result is 0 even when the spirit and Possession gates have already passed.
            if (elemeSVal < sReqs || elderSVal < eReqs) {
                return 0;
            }

            // Progress is baseEP*100 over EPToTrueDwarf: 300000 EP against a target of 600000
            // gives 50. A target of 0 makes the double division give Infinity, or NaN when base EP
            // is also 0.
            return (TensuraPlayerCapability.getBaseEP(player) * 100) / (double) (NightmareRacesConfig.INSTANCE.EPToTrueDwarf.get());
        }

        return 0;
    }
}
