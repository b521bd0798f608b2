/*
 * Records a visual form on a clone and keeps tracking clients told about it. apply writes the form
 * id into the clone's persistent data and sends it to players already tracking the clone.
 * onStartTracking reads that same tag back and sends it to each server player that starts tracking
 * the clone later. The two methods share no state except that persistent-data tag.
 */
package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.network.play2client.EgoFormPacket;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "trnightmare")
public final class EgoForms {

    public static final String TAG_FORM = "trnightmare_ego_form";
    public static final String PRIDE = "trnightmare:pride";

    /**
     * These are the ids that apply accepts. Any other ego id leaves the clone untouched, so the
     * pride id is the only form that gets stored or sent.
     */
    private static final Set<String> SHAPED = Set.of(PRIDE);

    private EgoForms() {
    }

    public static void apply(CloneEntity clone, String egoId) {
        if (!SHAPED.contains(egoId)) {
            return;
        }
        clone.getPersistentData().putString(TAG_FORM, egoId);
        PacketDistributor.sendToPlayersTrackingEntity(clone, new EgoFormPacket(clone.getId(), egoId),
                new CustomPacketPayload[0]);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof CloneEntity clone)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A clone that apply never shaped has no such tag, and getString returns an empty string
        // for a missing key, so nothing is sent.
        String form = clone.getPersistentData().getString(TAG_FORM);
        if (form.isEmpty()) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new EgoFormPacket(clone.getId(), form),
                new CustomPacketPayload[0]);
    }
}
