/*
 * Cancels magicule poison for protected players while they are in an Inner World; other effects,
 * entities and dimensions pass through untouched. A player counts as protected if any of these
 * holds: a stored Manas host UUID, the Manas host skill, a Manas or pre-Manas-line race, or a race
 * tagged spiritual.
 */
package com.github.ixrotro.trnightmare.handler;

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
 * Blocks magicule poison for eligible hosts inside the Inner World: Manas hosts, Manas-line races and
 * spiritual races.
 */
public final class InnerWorldSpiritualHandler {
    private InnerWorldSpiritualHandler() {}

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player) || !NightmareDimensions.isInnerWorld(player.level())) {
            return;
        }
        MobEffectInstance effectInstance = event.getEffectInstance();
        // A null effect instance is left alone rather than compared.
        if (effectInstance == null) {
            return;
        }
        // Protect spiritual hosts from magicule poison
        if (!effectInstance.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            return;
        }
        if (isProtectedInnerWorldHost(player)) {
            // DO_NOT_APPLY refuses the poison before it is added; unprotected players get it
            // normally.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    private static boolean isProtectedInnerWorldHost(Player player) {
        // Do not rely only on MANAS_HOST; see DivineWisdomCoreHelper.
        if (player.getPersistentData().hasUUID("ManasHostManasUUID")) {
            return true;
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.MANAS_HOST.get()).isPresent()) {
            return true;
        }
        if (DivineWisdomCoreHelper.isManasRace(player) || ManasLineRaceHelper.isPreManasLineRace(player)) {
            return true;
        }
        // A player with no race gives false.
        return RaceAPI.getRaceFrom(player).getRace().map(r -> r.is(TensuraRaceTags.SPIRITUAL)).orElse(false);
    }
}
