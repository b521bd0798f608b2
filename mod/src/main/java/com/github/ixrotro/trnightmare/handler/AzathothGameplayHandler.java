/*
 * Applies two rules. Damage that VoidDamageHelper classifies as void is forced through the
 * incoming stage with no post-attack invulnerability, and is then scaled by the target's void
 * resistance in the pre-damage stage. Separately, a player inside an imaginary-space level they
 * own is refilled to full health and full spiritual health on every server tick.
 */
package com.github.ixrotro.trnightmare.handler;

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

@EventBusSubscriber(modid = "trnightmare")
public final class AzathothGameplayHandler {

    private AzathothGameplayHandler() {
    }

    @SubscribeEvent
    public static void onIncomingVoid(LivingIncomingDamageEvent event) {
        if (!VoidDamageHelper.isVoidDamage(event.getSource())) {
            return;
        }
        // Void damage is never cancelled and ignores post-hit invulnerability.
        event.setCanceled(false);
        event.getContainer().setPostAttackInvulnerabilityTicks(0);
    }

    @SubscribeEvent
    public static void onVoidPre(LivingDamageEvent.Pre event) {
        if (!VoidDamageHelper.isVoidDamage(event.getSource())) {
            return;
        }
        // Resistance scales getNewDamage, the amount already changed by earlier handlers, not the
        // original damage.
        event.setNewDamage(VoidDamageHelper.applyVoidResistance(event.getEntity(), event.getNewDamage()));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        if (!NightmareDimensions.isImaginarySpace(player.level())) {
            return;
        }
        UUID owner = NightmareDimensions.ownerFromImaginarySpace(player.level());
        // Visitors to another player's imaginary space, and spaces with no recorded owner, get no
        // refill.
        if (owner == null || !owner.equals(player.getUUID())) {
            return;
        }
        // Because refilling happens every tick, damage taken inside never builds up past a single
        // tick.
        player.setHealth(player.getMaxHealth());
        // Spiritual health is set to the current value of the max-spiritual-health attribute.
        double maxShp = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        TensuraEPCapability.setSpiritualHealth(player, maxShp);
    }
}
