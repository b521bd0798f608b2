/*
 * Stops Magicule Poison from being applied to a player inside an Inner World when that player
 * counts as a protected host. A player is a protected host if they have a Manas Host UUID link,
 * the Manas Host skill, a Manas or pre-Manas-line race, or a race tagged as spiritual. All other
 * effects, and all players outside an Inner World, are left alone.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Inner World spiritual effects:
 * <ul>
 *   <li>Protected hosts may not receive Magicule Poison while inside an Inner World.
 *       Other effects are not blocked.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class InnerWorldSpiritualHandler {

    private InnerWorldSpiritualHandler() {
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // For non-players and players outside an Inner World, the event's result is left
        // unchanged.
        if (!(event.getEntity() instanceof Player player)
                || !NightmareDimensions.isInnerWorld(player.level())) {
            return;
        }
        MobEffectInstance effectInstance = event.getEffectInstance();
        // A null effect instance leaves the default result in place.
        if (effectInstance == null) {
            return;
        }
        // The effect is compared against Tensura's registered Magicule Poison reference, so no
        // other effect is ever blocked.
        if (!effectInstance.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            return;
        }
        if (isProtectedInnerWorldHost(player)) {
            // DO_NOT_APPLY rejects only this application. Players who are not hosts keep the
            // event's existing result.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Host role = Manas Host link or skill, Manas-line race, or a spiritual race.
     */
    private static boolean isProtectedInnerWorldHost(Player player) {
        // The checks run in order and the first match returns true. The persistent-data UUID link
        // is checked before any skill or race lookup.
        if (player.getPersistentData().hasUUID("ManasHostManasUUID")) {
            return true;
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.MANAS_HOST.get()).isPresent()) {
            return true;
        }
        if (DivineWisdomCoreHelper.isManasRace(player) || ManasLineRaceHelper.isPreManasLineRace(player)) {
            return true;
        }
        // A player with no race is not a host.
        return RaceAPI.getRaceFrom(player).getRace()
                .map(r -> r.is(TensuraRaceTags.SPIRITUAL))
                .orElse(false);
    }
}
