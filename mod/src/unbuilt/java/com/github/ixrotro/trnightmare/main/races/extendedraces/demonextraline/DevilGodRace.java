/*
 * Defines a race that extends DevilLordRace with fixed attributes, six intrinsic skills and a
 * gated evolution percentage. Unlike the spirit-based races, getEvolutionPercentage checks no
 * spirit level or mastery. It reads three item-statistic counts from a server player: soul, dragon
 * and elder essence. Each count must reach its config threshold in turn before base EP is scaled
 * by EPToDevilGod. getRequirementsForRendering lists a key for EP and for each essence kind.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.demonextraline;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.daemon.DevilLordRace;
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

public class DevilGodRace extends DevilLordRace {

    @Override
    public double getBaseHealth() {
        return 8000;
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
        // Widened from float, this is about 0.1199999973; the sprint speed is widened the same
        // way.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so callers cannot affect one another's results through
        // it.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());

        return list;
    }

    public @NotNull List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The single previous race is resolved by id from the registry on each call.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DEVIL_LORD.getId()));
        return list;
    }

    public @NotNull List<Component> getRequirementsForRendering(Player player) {
        // The keys are in display order: EP first, then one per essence check made in
        // getEvolutionPercentage.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.dragon"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Only a ServerPlayer carries the statistics read here, so any other player falls through
        // to the final else and gets 0.
        if (player instanceof ServerPlayer serverPlayer) {
            // All three counts are read before any check runs, so the statistics are always
            // queried even when the first check fails.
            int soulEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            // Despite its name, zaneBlood holds the dragon essence count and is tested against
            // ExtendedDragonReq.
            int zaneBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DRAGON_ESSENCE.get()));
            int elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double soulEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double zaneBloodReq = (double) NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get();
            double elderEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // Each check is inclusive: with ExtendedSoulReq at 5, a count of 5 passes and a count
            // of 4 returns 0.
            if (soulEssences < soulEssenceReq) {
                return 0.0;
            } else if (zaneBlood < zaneBloodReq) {
                return 0.0;
            } else {
                // This divides by EPToDevilGod and is unclamped. Base EP 250000 over a value of
                // 1000000 gives 25.0. A zero divisor gives Infinity, or NaN when base EP is 0.
                return elderEssence < elderEssenceReq ? 0.0 : 100.0 * TensuraPlayerCapability.getBaseEP(player) / (double) NightmareRacesConfig.INSTANCE.EPToDevilGod.get();
            }
        } else {
            return 0.0;
        }
    }
}
