/*
 * Defines a player race built on the divine vampire race. It is flagged as spiritual, divine and
 * majin, has fixed stats, and has intrinsic skills drawn from both the Tensura skill registries
 * and this mod's own. It follows Divine Vampire and names the race registered as
 * NightmareRaces.LORD_OF_DARKNESS as its next step. Evolution progress stays at zero until a
 * ServerPlayer's statistics for soul essence, zane blood and elder essence each reach their
 * configured thresholds. After that, base EP is scaled against the EPToGodVampire target.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.vampire.DivineVampireRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class GodVampireRace extends DivineVampireRace {

    /**
     * The stat overrides from here through the sprint speed return constants and take no player,
     * so every holder of this race gets the same values.
     */
    @Override
    public double getBaseHealth() {return 4500;}

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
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
        return 0.11999999731779099;
    }

    @Override
    public double getSprintSpeed() {
        return 0.44999998807907104;
    }

    /**
     * The three type flags below take no input and return true for every player of this race.
     */
    @Override
    public boolean isSpiritual() {
        return true;
    }

    @Override
    public boolean isDivine() {
        return true;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ExtraSkills.BLACK_LIGHTNING.get());
        // The full name is needed because the simple name ExtraSkills already refers to the
        // imported Tensura registry, which supplies the black lightning entry above.
        list.add(com.github.ixrotro.trnightmare.registry.main.ExtraSkills.SOUL_MANI.get());
        return list;
    }

    @NotNull
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_VAMPIRE.getId()));
        return list;
    }

    /**
     * The next race is looked up in the same registry, but NightmareRaces.LORD_OF_DARKNESS is
     * passed directly rather than through getId() as in the previous-evolution lookup.
     */
    @NotNull
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LORD_OF_DARKNESS));

        return list;
    }
    /**
     * Builds one translatable entry for each condition that getEvolutionPercentage checks, shown
     * as EP, soul essence, elder essence, then blood.
     */
    @NotNull
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> requirements = new ArrayList<>();
        requirements.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.blood"));
        return requirements;
    }
    @Override
    public double getEvolutionPercentage(Player player) {
        // Statistics are read only for a ServerPlayer; for any other Player the method falls
        // through to 0.
        if (player instanceof ServerPlayer serverPlayer) {
            // Each count is the player's statistic under Stats.f_12982_ for that item, read fresh
            // on every call.
            int soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int zaneBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ZANE_BLOOD.get()));
            int elderEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double soulEssenceReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double zaneBloodReq = NightmareRacesConfig.INSTANCE.ExtendedBloodReq.get();
            double elderEssencesReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // No progress until every required item has been used often enough
            if (soulEssence < soulEssenceReq || zaneBlood < zaneBloodReq || elderEssences < elderEssencesReq) {
                return 0;
            }
            // For example, with soul essence, zane blood and elder essence all at or above their
            // configured counts, 90,000 base EP against a target of 180,000 gives 50. A single
            // count one below its threshold gives 0, whatever the EP. The int counts are widened
            // to double before being compared with the thresholds.
            return ( TensuraPlayerCapability.getBaseEP(player) * 100 ) / NightmareRacesConfig.INSTANCE.EPToGodVampire.get();
        }
        return 0;
    }

}
