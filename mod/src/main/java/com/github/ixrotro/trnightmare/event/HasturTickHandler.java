package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.HasturSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Dispatcher de eventos de tick do server para o {@link HasturSkill}.
 *
 * Roda em todo tick server-side de jogador e, se o jogador tem o Hastur
 * com maestria não negativa, repassa o tick para a skill.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class HasturTickHandler {

    private HasturTickHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;

        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.HASTUR.get())
                .orElse(null);
        // Players without the Hastur skill get no tick.
        if (inst == null) return;
        // Only negative mastery is excluded; mastery 0 still ticks.
        if (inst.getMastery() < 0) return;

        // This runs after the player's own tick (Post), once per server tick.
        HasturSkill.handleServerPlayerTick(inst, player);
    }
}
