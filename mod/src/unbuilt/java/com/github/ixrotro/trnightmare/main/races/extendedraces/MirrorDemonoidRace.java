/*
 * Defines an evolved race that has the divine human race as its only predecessor. It overrides
 * fixed body stats and grants four intrinsic skills. getEvolutionPercentage reads three per-item
 * counters from the server player's stats and compares each one with its own config threshold.
 * Only when all three are met does it turn base EP into a percentage of the configured EP target.
 * getRequirementsForRendering supplies the matching menu lines as components built from key
 * strings.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.human.DivineHumanRace;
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

public class MirrorDemonoidRace extends DivineHumanRace {

    @Override
    public double getBaseHealth() {
        // The long literal 8000L widens to the double return type, so callers get exactly 8000.0.
        return 8000L;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 10;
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
        // The float literal widens to double as about 0.11999999731779099 rather than exactly
        // 0.12. The sprint speed below behaves the same way: 0.45F becomes about
        // 0.44999998807907104.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on every call, and each registry entry is resolved with get() at
        // that moment.
        List<TensuraSkill> list = new ArrayList();
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) IntrinsicSkills.CHARM.get());
        list.add((TensuraSkill) IntrinsicSkills.POSSESSION.get());
        return list;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList();
        // The divine human race is fetched from the race registry by its id, which makes it the
        // single entry in the predecessor list.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // There are four entries in a fixed order: the EP line first, then lines keyed for souls,
        // demon and elder, the same three essences that getEvolutionPercentage counts.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.demon"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // Stats are read through ServerPlayer, so any other Player instance, such as the
        // client-side one, falls through to the final return of 0.
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // How many of each essence the player has consumed so far
            int soulEssenceVAl = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            // The demon essence count is kept in zaneSVal and is checked against ExtendedDemonReq.
            int zaneSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
            int elderSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double sReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
            double zReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get());
            double eReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());

            // Each int count widens to double for the comparison. Falling short on any one
            // threshold returns 0 however much EP the player holds; for example, 5 demon essences
            // against a requirement of 6 gives 0.
            if (soulEssenceVAl < sReqs || zaneSVal < zReqs || elderSVal < eReqs) {
                return 0;
            }

            // Progress is base EP as a percentage of EPToMirrorDemonoid: 400000 EP against a
            // target of 800000 gives 400000*100/800000 = 50. A target of 0 makes the double
            // division yield Infinity, or NaN when base EP is also 0.
            return (TensuraPlayerCapability.getBaseEP(player) * 100) / (double) (NightmareRacesConfig.INSTANCE.EPToMirrorDemonoid.get());
        }

        return 0;
    }
}
