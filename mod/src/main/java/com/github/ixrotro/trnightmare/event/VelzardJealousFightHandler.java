/*
 * Ends a jealous fight with a Velzard dragon clone once a hit would take it to ten percent of its
 * max health or lower. That hit is trimmed to stop exactly at the floor, the jealous-fight flag is
 * cleared, its target dropped, its summoner told it has calmed, and the clone removed from the
 * world. Hits that leave it above the floor pass untouched.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.VelzardFriendship;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class VelzardJealousFightHandler {

    private static final float CALM_AT = 0.10f;

    private VelzardJealousFightHandler() {}

    /**
     * LOWEST priority so the damage read here is the figure left after other handlers have changed
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof AbstractTrDragonCloneEntity velzard)) return;
        if (!VelzardFriendship.isJealousFight(velzard)) return;
        if (!(velzard.level() instanceof ServerLevel sl)) return;
        float floor = velzard.getMaxHealth() * CALM_AT;
        // Example: max health 1000 gives a floor of 100; at 150 health a 30 hit leaves 120 and
        // passes, while an 80 hit would leave 70 and is cut to 50.
        if (velzard.getHealth() - event.getNewDamage() > floor) return;
        // max with zero covers health already at or below the floor, where the hit becomes zero.
        event.setNewDamage(Math.max(0.0f, velzard.getHealth() - floor));
        velzard.getPersistentData().putBoolean("trnightmare_velzard_jealous_fight", false);
        velzard.setTarget(null);
        UUID ownerId = velzard.getSummonerId();
        if (ownerId != null && sl.getPlayerByUUID(ownerId) instanceof ServerPlayer owner) {
            owner.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.chat_others.calmed"), true);
        }
        // The clone is discarded rather than killed, so it leaves without dying.
        velzard.discard();
    }
}
