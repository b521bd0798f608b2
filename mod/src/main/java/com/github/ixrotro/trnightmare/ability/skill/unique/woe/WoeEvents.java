/*
 * Connects NeoForge and Tensura/ManasCore events to WoePowers. A lethal hit is handled in two
 * passes: the HIGH-priority listener may cancel the death through melancholia, and the
 * LOW-priority one handles the death only if it is still not canceled. The static block registers
 * its listeners once, when the class loads. Those listeners limit spirit level-ups, block instant
 * transmission and forced movement, and track when casts start and end.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.woe;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSpiritEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class WoeEvents {

    private WoeEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLethal(LivingDeathEvent event) {
        // A death that another listener has already canceled is not offered to melancholia.
        if (event.getEntity().level().isClientSide() || event.isCanceled()) {
            return;
        }
        if (WoePowers.tryMelancholia(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // Runs after onLethal, so deaths averted by melancholia are skipped.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide() || event.isCanceled()) {
            return;
        }
        WoePowers.onDeath(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs on logout without any client-side check.
        WoePowers.onLogout(event.getEntity());
    }

    static {
        // Woe holders can't raise a spirit above the level already reached
        TensuraSpiritEvents.SPIRIT_UPDATE.register((entity, element, level) -> {
            if (entity == null || entity.level().isClientSide()) {
                return EventResult.pass();
            }
            Element rolled = element.get();
            SpiritualMagic.SpiritLevel reached = level.get();
            if (rolled == null || reached == null || !WoePowers.hasWoe(entity)) {
                return EventResult.pass();
            }
            // Only a level above the one already reached for that element is refused. For example,
            // rolling level 3 when the stored level is 2 is refused, while 2 or lower passes.
            if (reached.getId() <= TensuraStorages.getSpiritFrom(entity).getSpiritLevelId(rolled)) {
                return EventResult.pass();
            }
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.woe.spirit_refused").withStyle(ChatFormatting.DARK_GRAY), true);
            }
            return EventResult.interruptFalse();
        });

        // instant transmission is refused when blocked, or when another moves an unmoving entity
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((entity, other, destination, type) -> {
            if (WoePowers.blocksTransmission(entity)) {
                return EventResult.interruptFalse();
            }
            // A null other or a self-move is allowed even for an unmoving entity; only moves
            // started by someone else are blocked.
            if (other != null && other != entity && WoePowers.isUnmoving(entity)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // unmoving entities can't be force-moved by others
        TensuraEntityEvents.FORCE_MOVEMENT_EVENT.register((entity, source, instance, motion) -> {
            if (entity != null && source != entity && WoePowers.isUnmoving(entity)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // activation is cancelled when castStarted refuses it
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            // Passes when there is no owner, on the client, or when the instance is null.
            if (owner == null || owner.level().isClientSide() || instance.get() == null) {
                return EventResult.pass();
            }
            if (!WoePowers.castStarted(instance.get(), owner, mode)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Release never blocks; it only tells castEnded that the cast is over.
        SkillEvents.RELEASE_SKILL.register((instance, owner, keyNumber, mode, heldTicks) -> {
            if (owner != null && !owner.level().isClientSide() && instance.get() != null) {
                WoePowers.castEnded(instance.get(), owner);
            }
            return EventResult.pass();
        });
    }
}
