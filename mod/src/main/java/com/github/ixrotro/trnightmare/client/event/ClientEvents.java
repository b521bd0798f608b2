package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.network.play2server.ShapeshiftSizeAdjustPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only game-bus handler. Two responsibilities:
 * <ul>
 *   <li>While {@link #shouldBeNoClip} is set, apply noclip and flight to the local player
 *       each tick.</li>
 *   <li>Hijack scroll input while Universal Shapeshift's size adjustment is held, canceling
 *       the event so the hotbar doesn't change and sending a
 *       {@link ShapeshiftSizeAdjustPacket} with the scroll delta.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public class ClientEvents {
    /**
     * While set, noclip and flight are reapplied every client tick. This class never turns
     * noPhysics or flight back off.
     */
    public static boolean shouldBeNoClip = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (shouldBeNoClip && Minecraft.getInstance().player != null) {
            LocalPlayer player = Minecraft.getInstance().player;
            player.noPhysics = true;
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Scrolling inside any open screen is left alone.
        if (mc.player == null || mc.screen != null) return;
        Optional<ManasSkillInstance> instOpt = SkillAPI.getSkillsFrom(mc.player)
                .getSkill(ExtraSkills.UNIVERSAL_SHAPESHIFT.get());
        if (instOpt.isEmpty()) return;
        CompoundTag tag = instOpt.get().getOrCreateTag();
        // Reads the client's copy of the skill tag. Without the flag, scrolling goes to the hotbar
        // as usual.
        if (!tag.getBoolean("USizeHolding")) return;

        // Cancelling keeps the hotbar slot fixed. The raw delta is sent, so its sign gives the
        // direction.
        event.setCanceled(true);
        double delta = event.getScrollDeltaY();
        PacketDistributor.sendToServer(new ShapeshiftSizeAdjustPacket(delta));
    }
}
