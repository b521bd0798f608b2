package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Azathoth combat hooks:
 *  - void damage always goes through, without post-attack invulnerability;
 *  - void damage is scaled by the target's void resistance;
 *  - the owner of an Imaginary Space is kept at full HP and SHP inside it.
 */
public final class AzathothGameplayHandler {

    private AzathothGameplayHandler() {}

    /** Un-cancels void damage and clears the invulnerability window it would leave behind. */
    @SubscribeEvent
    public static void onIncomingVoid(LivingIncomingDamageEvent event) {
        if (!VoidDamageHelper.isVoidDamage(event.getSource())) return;
        event.setCanceled(false);
        // With no invulnerability window, consecutive void hits each land instead of being
        // absorbed.
        event.getContainer().setPostAttackInvulnerabilityTicks(0);
    }

    /** Applies the target's void resistance to void damage. */
    @SubscribeEvent
    public static void onVoidPre(LivingDamageEvent.Pre event) {
        if (!VoidDamageHelper.isVoidDamage(event.getSource())) return;
        // Scales the damage as already set on the event, not the raw amount.
        event.setNewDamage(VoidDamageHelper.applyVoidResistance(event.getEntity(), event.getNewDamage()));
    }

    /**
     * In the Imaginary Space, each tick while the owner is inside, refill HP and SHP. No-op for
     * ordinary players and for visitors whose space this isn't.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!NightmareDimensions.isImaginarySpace(player.level())) return;
        UUID owner = NightmareDimensions.ownerFromImaginarySpace(player.level());
        // If no owner is recorded, nobody is refilled; visitors are skipped.
        if (owner == null || !owner.equals(player.getUUID())) return;

        // Refilled every tick, so any damage taken inside is undone by the end of the tick.
        player.setHealth(player.getMaxHealth());
        double maxShp = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        TensuraEPCapability.setSpiritualHealth(player, maxShp);
    }
}
