/*
 * Decides whether a living entity counts as digitally natured by trying quick checks first and
 * returning on the first hit: a persistent-data flag, then, for players only, a Time Blessing mode
 * check and the player's legacy race, and finally a tag on the entity's current race. The
 * time-stop variant accepts only the persistent flag, so a race or skill alone never qualifies
 * there.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.data.NightmareRaceTags;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DigitalNatureHelper {
    private DigitalNatureHelper() {
    }

    public static boolean isDigitallyNatured(LivingEntity entity) {
        if (GodAwakeningHelper.hasDigitalNatureTag(entity)) return true;
        if (entity instanceof Player player) {
            ManasSkillInstance timeBlessing = SkillUtils.getSkillOrNull(player, (ManasSkill) UniqueSkills.TIME_BLESSING.get());
            // Having learned the skill is not enough; it only counts when isModeInSlot reports it
            // at index 0 for this player.
            if (timeBlessing != null && ISubAbilityModeHolder.isModeInSlot(timeBlessing, player, (ManasSkill) UniqueSkills.TIME_BLESSING.get(), 0)) return true;
            ManasRace race = TensuraPlayerCapability.getRace(player);
            if (race != null && NightmareRaces.MANAS.equals(race.getRegistryName())) return true;
        }
        // Non-players reach this line directly, and an entity whose race lookup is empty yields
        // false through orElse.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> race.is(NightmareRaceTags.DIGITALLY_NATURED))
                .orElse(false);
    }

    public static boolean isDigitallyNaturedForTimeStop(LivingEntity entity) {
        return GodAwakeningHelper.hasDigitalNatureTag(entity);
    }
}
