package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.SlayerAppetite;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

// Ticks every learned EveryTickSkill the player can currently interact with
// once per server-side player tick.
@EventBusSubscriber(modid = "trnightmare")
public final class EveryTickSkillEvents {

    private EveryTickSkillEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Dead players and client-side entities get neither the Slayer Appetite re-arm nor any
        // tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }

        // Collect first so a mutation during ticking can't break iteration.
        List<ManasSkillInstance> toTick = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Re-arm every learned Slayer Appetite instance, regardless of slot.
            if (instance.getSkill() instanceof SlayerAppetite) {
                // Arming ignores canInteractSkill and happens before any skill ticks in this pass.
                SlayerAppetite.arm(instance);
            }
            if (instance.getSkill() instanceof EveryTickSkill && instance.canInteractSkill(player)) {
                toTick.add(instance);
            }
        }

        // Only skills that passed canInteractSkill during the scan are ticked. A skill learned or
        // removed while ticking takes effect next tick.
        for (ManasSkillInstance instance : toTick) {
            ((EveryTickSkill) instance.getSkill()).tickEveryTick(instance, player);
        }
    }
}
