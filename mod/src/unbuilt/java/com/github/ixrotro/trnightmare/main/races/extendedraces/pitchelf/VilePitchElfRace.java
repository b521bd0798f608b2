/*
 * Defines the stage after the devil pitch elf, with the largest stats of the races shown and no
 * further evolutions. Its progress uses the same two-part calculation as the ignorant pitch elf.
 * It requires twice the configured demon clan soul count and uses its own EP threshold. Its
 * requirement list shows both the EP and soul lines.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf;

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
import net.minecraftforge.registries.IForgeRegistry;

public class VilePitchElfRace extends DevilPitchElfRace{
    @Override
    public double getBaseHealth() {
        return 5000;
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
        return 1.2d;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // An empty list marks this race as having no next evolution; a new list is built on each
        // call.
        return new ArrayList<>();
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Built without calling super, so the skills of the parent races are not included here.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEVIL_PITCH_ELF));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Doubles the shared DemonClanSouls setting, so a setting of 20 needs 40 soul essence.
        double requiredSouls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * 2.0;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToVilePitchElf.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        int soulEssenceUsed = 0;
        // Uses the same stat read as the ignorant pitch elf: a ServerPlayer or LocalPlayer
        // supplies the soul essence item statistic, and any other Player leaves it at 0.
        if(player instanceof ServerPlayer serverPlayer)
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        else if(player instanceof LocalPlayer localPlayer)
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        if(requiredSouls <= 0 || epRequired <= 0)
            return 0.0D;
        // Overall progress follows whichever requirement is least complete
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul = soulProgress * 50;
        double limitedEP = epProgress * 50;
        // With 40 souls required and 10 used, soul progress is 0.25 → 12.5. Even with full EP
        // (50), the result is min(12.5, 50) × 2 = 25.
        return Math.min(limitedSoul, limitedEP) * 2.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        // Adds the soul line that the ignorant stage leaves out, so both requirements checked
        // above are listed.
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        return list;
    }
}
