/*
 * On the server, at high priority, lets a sneaking player holding a name tag that has a custom
 * name rename a basic vampire of level 0 or 1 or a basic hunter of level 0. The name is shown
 * above the entity, one tag is used up outside creative-style building, and the event is canceled.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.entity.hunter.BasicHunterEntity;
import de.teamlapen.vampirism.entity.vampire.BasicVampireEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets a sneaking player rename low-level Vampirism basic vampires and hunters
 * with a named name tag.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismWeakFactionNamingEvents {
    private VampirismWeakFactionNamingEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        // Only the server applies the rename; on the client the event passes through unchanged.
        if (event.getEntity().level().isClientSide()) return;

        Player player = event.getEntity();
        if (!player.isShiftKeyDown()) return;

        ItemStack stack = player.getItemInHand(event.getHand());
        if (!stack.is(Items.NAME_TAG)) return;

        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name == null) return;

        if (target instanceof BasicVampireEntity v) {
            // Vampires pass at levels 0 and 1, hunters only at level 0; any other entity type is
            // ignored.
            if (v.getEntityLevel() > 1) return;
        } else if (target instanceof BasicHunterEntity h) {
            if (h.getEntityLevel() > 0) return;
        } else {
            return;
        }

        target.setCustomName(name);
        target.setCustomNameVisible(true);

        // With instabuild enabled the tag is kept.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Canceling keeps the normal interaction for this click from also running.
        event.setCanceled(true);
    }
}
