/*
 * When a player right-clicks an entity while holding a MonsterCodexItem, ogres report their
 * bloodline as chat lines and wild dragons open the dragon codex screen. A click on a dragon
 * sub-part is first redirected to its parent entity. For both known targets the interaction is
 * cancelled with a sided success on both client and server. The actual output is produced only for
 * a ServerPlayer. Clicks on any other entity fall through without cancelling.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonPart;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.github.ixrotro.trnightmare.feature.codex.MonsterCodex;
import com.github.ixrotro.trnightmare.item.MonsterCodexItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class MonsterCodexEvents {

    private MonsterCodexEvents() {}

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the stack used for this interaction is checked, so holding the codex in the other
        // hand does not count.
        if (!(event.getItemStack().getItem() instanceof MonsterCodexItem)) return;

        Entity target = event.getTarget();
        // Accept clicks on a wild-dragon sub-part too — redirect to the real entity so the codex opens.
        if (target instanceof WildDragonPart part) {
            target = part.getParent();
        }
        if (target instanceof AbstractOgreEntity ogre) {
            // The client skips the messages but still cancels below, keeping both sides in
            // agreement.
            if (event.getEntity() instanceof ServerPlayer player) {
                OniBloodline.describe(ogre.getDisplayName(), ogre.genes())
                        .forEach(player::sendSystemMessage);
            }
            // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
            // server. Cancelling stops the entity's own interaction from running.
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            return;
        }
        // This is reached only for non-ogres, and neither branch cancels for other entity types.
        if (target instanceof WildDragonEntity dragon) {
            if (event.getEntity() instanceof ServerPlayer player) {
                MonsterCodex.openDragon(player, dragon);
            }
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            event.setCanceled(true);
            return;
        }
    }
}
