/*
 * Defines the final stage of the four-armed giant line, reached from ANCESTRAL_GIANT. It replaces
 * health, size, attack, sprint speed and the intrinsic skills with higher values and a four-skill
 * list, and reports isDivine as true. The evolution methods end the chain: the next-evolution list
 * is empty and the default is null. getEvolutionPercentage uses the same essence-and-EP formula as
 * its parent, with a sevenfold soul requirement, its own EP setting, and an extra condition on the
 * client branch.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.giant.fourarmrace;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Extends AncestralGiantRace. Movement speed, knockback resistance and jump height are inherited
 * unchanged.
 */
public class DivineGiantRace extends AncestralGiantRace {
    @Override
    public double getBaseHealth() {
        return 8000D;
    }
    @Override
    public double getSpiritualHealthMultiplier(){
        return 3.5D;
    }
    @Override
    public float getPlayerSize() {
        return 5f;
    }
    @Override
    public double getBaseAttackDamage() {
        return 9.5f;
    }
    @Override
    public double getBaseAttackSpeed() {
        return 4.5D;
    }
    @Override
    public double getSprintSpeed() {
        return 0.75F;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    public boolean isDivine() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // This list is built from scratch and does not include AncestralGiantRace's (empty) list.
        // Magic resistance also appears in GiantRace's list.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return list;
    }

    /**
     * Last four-armed stage. Overridden so nothing is inherited from AncestralGiantRace, whose
     * previous race is FOUR_ARMED_GIANT and whose next race and default name this race. Its
     * awakening and harvest festival follow this default.
     */
    @Override
    public List<Race> getNextEvolutions(Player player) {
        // A new empty list is returned on each call rather than null.
        return new ArrayList<>();
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // This is a single entry, resolved from the registry on each call.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ANCESTRAL_GIANT));
        return list;
    }

    @Override
    @Nullable
    public Race getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // The soul requirement is seven times GiantClanElemental, compared with four times for the
        // ancestral stage and one times for four-armed. A setting of 10 therefore requires 70.
        double requiredSouls = NightmareRacesConfig.INSTANCE.GiantClanElemental.get() * 7;
        double epRequired    = NightmareRacesConfig.INSTANCE.EPToDivineGiant.get();
        double currentEP     = TensuraPlayerCapability.getBaseEP(player);

        int soulEssenceUsed = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_()
                    .m_13015_(Stats.f_12982_
                            .m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        } else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer local) {
            soulEssenceUsed = local.m_108630_()
                    .m_13015_(Stats.f_12982_
                            .m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        }

        System.out.println("Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // With a non-positive threshold the method returns 0 instead of dividing, after the debug
        // prints have already run.
        if (requiredSouls <= 0 || epRequired <= 0) {
            return 0;
        }

        // Overall progress follows whichever requirement lags behind
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress   = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul  = soulProgress * 50;
        double limitedEP    = epProgress * 50;
        // Example: 35 of 70 souls gives 0.5, and 200000 of 400000 EP gives 0.5. Both scale to 25,
        // so the result is 50. Either ratio reaching 1 alone cannot raise the result past the
        // other.
        return Math.min(limitedSoul, limitedEP)*2;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // These are the same two keys, in the same order, as the parent's method.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        return list;
    }
}
