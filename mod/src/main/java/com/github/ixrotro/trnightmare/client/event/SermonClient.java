package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.SermonOfSwordsSkill;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.SermonStatePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client side of the {@code sermon of swords}: renders the dancing
 * blades and their trails for every caster the server announced
 * ({@link SermonStatePacket}) from the shared clock.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SermonClient {
    /**
     * Keyed by entity id, which is only valid for one session; cleared on logout.
     */
    private static final Map<Integer, SermonStatePacket> STATES = new HashMap<>();

    private SermonClient() {}

    public static void receive(SermonStatePacket p) {
        // An empty weapon list means the caster stopped, so its entry is removed.
        if (p.weapons().isEmpty()) STATES.remove(p.entityId());
        else STATES.put(p.entityId(), p);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (STATES.isEmpty()) return;
        LivingEntity entity = event.getEntity();
        SermonStatePacket state = STATES.get(entity.getId());
        if (state == null || state.weapons().isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick();
        float t = entity.tickCount + partial;

        // Appearance animation: blades spawn at the caster's core and fan outward
        // over 20 ticks (smoothstep). state.start() is a game time, so animAge is
        // identical on every client.
        float animAge = (mc.level.getGameTime() - state.start()) + partial;
        // A flying state skips the 20-tick fan-out. The line below applies smoothstep, so at
        // animAge 10 the linear 0.5 stays 0.5.
        float grow = state.flying() ? 1f : Mth.clamp(animAge / 20f, 0f, 1f);
        grow = grow * grow * (3f - 2f * grow);

        List<ItemStack> weapons = state.weapons();
        int n = weapons.size();
        PoseStack pose = event.getPoseStack();
        boolean shieldMode = state.mode() == 3;

        // 1) The dancing blades.
        Vec3[] positions = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 p = SermonOfSwordsSkill.orbit(i, n, animAge, state.mode());
            // Fly out from the core while growing.
            Vec3 base = new Vec3(p.x * grow, Mth.lerp(grow, 0.6, p.y), p.z * grow);
            positions[i] = base;
            // Yaw by the blade's angle around the body.
            double ang = Math.atan2(base.z, base.x);
            pose.pushPose();
            pose.translate(base.x, base.y, base.z);
            pose.mulPose(Axis.YP.rotation((float) -ang));
            if (shieldMode) {
                // Shield ring: fixed pose, no spin.
                pose.mulPose(Axis.ZP.rotationDegrees(-45f));
                pose.mulPose(Axis.YP.rotationDegrees(90f));
            } else {
                // Spins 24 degrees per tick, and the i*40 offset keeps the blades out of phase.
                pose.mulPose(Axis.ZP.rotationDegrees(-45f + t * 24f + i * 40f)); // tilt + spin
            }
            // The 0.05 floor keeps the scale from reaching zero.
            float scale = 0.95f * Math.max(0.05f, grow); // small while growing in
            pose.scale(scale, scale, scale);
            mc.getItemRenderer().renderStatic(weapons.get(i), ItemDisplayContext.FIXED,
                    event.getPackedLight(), OverlayTexture.NO_OVERLAY, pose,
                    event.getMultiBufferSource(), mc.level, entity.getId() * 31 + i);
            pose.popPose();
        }

        // 2) Trails behind each blade.
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition().subtract(entity.getPosition(partial));
        var layers = new VFXHelper.Layers();
        VFXHelper.Firing.sermonTrails(layers, null, cam, positions, t, shieldMode, grow);
        // Emitted with the entity-origin pose left after the pops.
        layers.emit(event.getMultiBufferSource(), pose.last().pose());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }
}
