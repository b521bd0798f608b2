/*
 * Opens a minion's inventory when its lord interacts with it. Nothing is listened for until
 * registerArchitecturyInteractEarly is called. The handler passes on the client, for entities that
 * are not minions, and for minions whose lord is another player. Otherwise it opens a
 * MinionContainer menu for the server player and ends the event.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.entity.player.ILordPlayer;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.minion.management.MinionData;
import de.teamlapen.vampirism.inventory.MinionContainer;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Opens a minion's inventory when its lord interacts with it, routed through
 * the <b>Architectury</b> {@link InteractionEvent.InteractEntity} event.
 */
public final class VampirismMinionLordInteractEvents {
    private VampirismMinionLordInteractEvents() {}

    /**
     * Registers the Architectury entity interaction listener.
     */
    public static void registerArchitecturyInteractEarly() {
        InteractionEvent.INTERACT_ENTITY.register(
                VampirismMinionLordInteractEvents::onInteractEntity);
    }

    private static EventResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        // Passing leaves the interaction to other listeners and the normal handling.
        if (player.level().isClientSide() || !(player instanceof ServerPlayer sp)) return EventResult.pass();
        if (!(entity instanceof MinionEntity<?> minion)) return EventResult.pass();
        if (!VampirismMinionTensuraEvents.minionLordIs(minion, player)) return EventResult.pass();

        ILordPlayer lord = FactionPlayerHandler.get(sp);
        // The title is the translated text followed by the minion's formatted name, or the literal
        // "Minion" when the minion has no data.
        Component title = Component.translatable("text.vampirism.name")
                .append(minion.getMinionData()
                        .map(MinionData::getFormattedName)
                        .orElse(Component.literal("Minion")));

        // The buffer writer appends the minion's entity id to the open-menu data sent to the
        // client.
        sp.openMenu(
                new SimpleMenuProvider(
                        (id, inv, p) -> MinionContainer.create(id, inv, minion, lord),
                        title),
                buf -> buf.writeVarInt(minion.getId()));
        // Interrupting with true stops later listeners and reports the interaction as handled.
        return EventResult.interruptTrue();
    }
}
