/*
 * Describes a race with constant stats that extends DivineHumanRace and lists it as its sole
 * previous evolution. Evolution progress comes from getEvolutionPercentage, which reads three
 * essence-item counts from a server player's statistics, compares each with a config threshold,
 * and only then converts base EP into a percentage of a configured target.
 * getRequirementsForRendering supplies the menu keys for those same conditions. No fields are
 * kept, so nothing depends on call order.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.human.DivineHumanRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulSpaceHybridRace extends DivineHumanRace {
    @Override
    public double getBaseHealth() {
        return 8000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8.5;
    }

    @Override
    public float getPlayerSize() {
        return 2.0f;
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
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    /**
     * Because 0.12f is a float widened to double, the value seen is about 0.11999999731779099; the
     * sprint speed's 0.45f widens the same way.
     */
    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * Each call builds a fresh empty list, so this race has no intrinsic skills and callers may
     * change the result freely.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList();
        return list;
    }

    @Override
    public @NotNull List<Race> getPreviousEvolutions(Player player) {
        List<Race> races = new ArrayList<>();
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_HUMAN.getId()));
        return races;
    }


    /**
     * Keys are returned in display order: EP requirement, then soul, elemental and elder essence,
     * matching the checks in getEvolutionPercentage.
     */
    @Override
    public @NotNull List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Any Player that is not a ServerPlayer has no statistics to read here and gets 0.
        if(!(player instanceof ServerPlayer postPlayer)) {
            return 0;
        }
        int soulEssenceUsed = postPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        int elementalEssenceUsed = postPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        int elderEssenceUsed = postPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
        double requiredSouls = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
        double requiredElemental = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
        double requiredElder = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
        // All three counts must reach their thresholds. If the elder requirement is 5 and the
        // player has 4, the result is 0 regardless of EP.
        if (soulEssenceUsed < requiredSouls || elementalEssenceUsed < requiredElemental || elderEssenceUsed < requiredElder) {
            return 0.0D;
        }
        // The percentage is baseEP * 100 / target and is not clamped. With a target of 200000, an
        // EP of 50000 gives 25 and an EP of 400000 gives 200.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0D / NightmareRacesConfig.INSTANCE.EPToElementalHybrid.get();
    }
}
