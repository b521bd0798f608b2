/*
 * Defines the last stage of the vivid elf line: a race with no further evolutions, reached from
 * the saint vivid elf, with raised base stats and a single intrinsic skill. Progress toward it
 * comes from getEvolutionPercentage, which weighs consumed soul essence and base EP against two
 * config values. getRequirementsForRendering supplies the two matching translation keys for the
 * evolution menu.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DivineVividElfRace extends SaintVividElfRace {
    @Override
    public double getBaseHealth() {
        return 5000.0;
    }

    @Override
    public double getBaseAttackDamage() {
        return 4.0;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 5.1;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(3.0);
    }

    @Override
    public double getSprintSpeed() {
        return 1.2;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // An empty list, together with the null default evolution below, marks this race as having
        // nowhere further to evolve.
        return new ArrayList<>();
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The saint vivid elf is looked up in the race registry by its key, so this entry depends
        // on that race being registered.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SAINT_VIVID_ELF));
        return list;
    }

    @Override
    @Nullable
    public Race getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // The soul requirement is twice the configured demon clan soul count; a config value of 10
        // needs 20 soul essence.
        double requiredSouls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get()*2;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToDivineVividElf.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        int soulEssenceUsed = 0;
        // Soul essence usage is read from a statistic for the soul essence item. It goes through
        // the server player when one is given, otherwise through the local player when the extra
        // level check holds; any other player leaves it at 0.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        }
        else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        }
        // Non-positive thresholds return 0 before any division, so a config value of 0 gives no
        // progress instead of dividing by zero.
        if (requiredSouls <= 0 || epRequired <= 0) {
            return 0;
        }
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul = soulProgress * 50;
        double limitedEP = epProgress * 50;
        // Each part is capped at 1 and scaled to 50, the lower one is kept and then doubled, so
        // the result is the weaker progress as a 0 to 100 percentage: 15 of 20 souls (37.5) and
        // 50000 of 100000 EP (25) give 50.
        double percentage = Math.min(limitedSoul, limitedEP);
        return percentage * 2;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        return list;
    }
}
