/*
 * Raises the Divine Soldier stats, adds two intrinsic skills, and sends every evolution query to
 * ARCHANGEL. Evolution progress is computed as in the parent class, from a holy essence stat count
 * and base EP against config-derived requirements, but with a smaller essence multiplier and a
 * separate EP config entry. The flight toggle repeats the parent's body unchanged.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Lance Corporal goddess race. It inherits knockback resistance, jump height and movement speed
 * from DivineSoldierGoddessRace, and its awakening evolution resolves to Archangel.
 */
public class LanceCorporalGoddessRace extends DivineSoldierGoddessRace {

    public double getBaseHealth() {
        return 2600;
    }

    public double getSpiritualHealthMultiplier() {
        return 3;
    }

    public float getPlayerSize() {
        return 2;
    }

    public double getBaseAttackDamage() {
        return 12;
    }

    public double getBaseAttackSpeed() {
        return 4;
    }


    /**
     * 0.58f widens to a double of about 0.5799999833.
     */
    public double getSprintSpeed() {return 0.58f;}

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        return list;
    }

    /**
     * Next, default and harvest-festival evolutions resolve the same ARCHANGEL key as the
     * awakening one, so a new target has to be set in all four.
     */
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ARCHANGEL));
        return list;
    }

    public @Nullable Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ARCHANGEL);
    }

    @Override
    public @Nullable Race getHarvestFestivalEvolution(Player entity) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ARCHANGEL);
    }

    @Override
    public @Nullable Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ARCHANGEL);
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // A player that is neither a ServerPlayer nor a LocalPlayer keeps a count of 0, so its
        // essence progress is 0 and the whole result is 0.
        int holyEssenceUsed = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        }
        // The multiplier here is 2.5 against the parent's 3.5: a config value of 10 requires 25
        // essence instead of 35, while EP uses the EPToLanceCorporal entry.
        double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 2.5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToLanceCorporal.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        System.out.println("Lance Corporal Evolution Check");
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);
        // Non-positive requirements short-circuit to 0 before any division.
        if (requiredEssence <= 0 || epRequired <= 0) return 0;
        // Overall progress follows whichever requirement is further behind
        double essenceProgress = Math.min((double) holyEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        // Equivalent to 100 × the lesser capped fraction; e.g. 10 of 25 essence (0.4) and EP past
        // its requirement (capped at 1.0) give min(20, 50) × 2 = 40.
        double limitedEssence = essenceProgress * 50.0;
        double limitedEP = epProgress * 50.0;
        double result = Math.min(limitedEssence, limitedEP);
        return result * 2.0;
    }

    /**
     * Keys match the two requirements checked in getEvolutionPercentage, in EP-then-essence order.
     */
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
        return list;
    }


    // Toggles flight for players outside spectator and creative mode
    public void raceAbility(Player entity) {
        // The body matches the inherited raceAbility, so a change to the toggle has to be made in
        // both classes to keep the two races alike.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level world = entity.m_9236_();
            // Flipping both flags from the first one's value leaves them equal after either
            // branch.
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();
                world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }


}
