/*
 * Hooks the mod into naming through a Tensura naming listener registered when the class
 * initializes. The listener refuses names for pack direwolves, satisfies the bonds desire of every
 * Hopeful ego when a player names a subordinate, and flags LOW namings of evolution-source types
 * as pending. Living entities whose persistent data holds the pending flag are finalized when they
 * join a server level. Naming-evolved entities drop nothing, and server-side name tags on pack
 * wolves are cancelled.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesHelper;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.personalities.HopefulEgo;
import com.github.ixrotro.trnightmare.feature.naming.NamingEvolutionHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class NamingEvolutionEvents {
    static {
        // interruptFalse stops the naming outright, while pass lets it continue after the ego and
        // evolution checks have run.
        TensuraEntityEvents.NAMING_EVENT.register((entity, namer, originalCost, actualCost, namingType, name) -> {
            if (entity instanceof DirewolfEntity && LordOfMagewolvesHelper.isPackWolf(entity, null)) {
                return EventResult.interruptFalse();
            }

            if (namer instanceof Player player
                    && entity instanceof LivingEntity living
                    && SubordinateHelper.isSubordinate(player, living)) {
                // Every Hopeful ego the namer has is satisfied, not just the first.
                EgoAPI.getFrom(player).getEgos().stream()
                        .filter(ego -> ego.getEgo() instanceof HopefulEgo)
                        .forEach(ego -> EgoDesires.satisfy(ego, player, EgoDesires.BONDS));
            }

            // Only the LOW naming type marks an evolution; other types leave the entity as it is
            // here.
            if (namingType.get() == RequestNamingMenuPacket.NamingType.LOW
                    && NamingEvolutionHelper.isEvolutionSource(entity.getType())) {
                NamingEvolutionHelper.markPendingEvolution(entity);
            }
            return EventResult.pass();
        });
    }

    private NamingEvolutionEvents() {
    }

    @SubscribeEvent
    public static void onNameTag(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (!event.getItemStack().is(Items.NAME_TAG)) {
            return;
        }

        if (event.getTarget() instanceof LivingEntity living && LordOfMagewolvesHelper.isPackWolf(living, null)) {
            // Cancelling stops the name tag from being used on a pack wolf, matching the refusal
            // in the naming listener.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        // Checked on every server-side join of a living entity, so finalization runs whenever the
        // flag is still set at that point.
        if (living.getPersistentData().getBoolean("trnightmare.naming_evolve_pending")) {
            NamingEvolutionHelper.finalizeNamingEvolution(living);
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        if (NamingEvolutionHelper.isNamingEvolved(living)) {
            // Both the drop list and the event are cleared, so the entity leaves no items.
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }
}
