/*
 * Draws two kinds of spell beam and the charge-up visuals of their chants, and lets the local
 * player pick the holy ray power with the scroll wheel. Beam packets are queued with their arrival
 * game time and drawn for a fixed span. Each frame, the render handler also walks the rendered
 * living entities and draws a cannon charge or a holy halo from their chant mob effects. Chant
 * timing is kept in weak-key maps, so entries go away with their entities. A scrolled power is
 * held locally in `pendingPower` and sent to the server, and the HUD shows it until the server's
 * effect amplifier matches.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyRayMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.SpellBeamFxPacket;
import com.github.ixrotro.trnightmare.network.play2server.HolyRayPowerPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SpellBeamClient {
    /**
     * Passed to the cannon visual as its life. Cannon beams are kept for twice this, 40 ticks, and
     * holy beams for 1.8 times HOLY_LIFE, 18 ticks.
     */
    private static final float CANNON_LIFE = 20.0F;
    private static final float CANNON_WIDTH = 0.9F;
    private static final float HOLY_LIFE = 10.0F;

    /**
     * `kind` 0 is a flame cannon and any other kind is a holy ray. `born` is the client game time
     * when the packet arrived.
     */
    private record Beam(int kind, Vec3 start, Vec3 end, float power, int palette, long seed, long born) {
    }

    private static final List<Beam> BEAMS = new ArrayList<>();
    /**
     * For each chanting entity, the first-seen time in its own tickCount + partial units. It is
     * shared by both chants.
     */
    private static final Map<LivingEntity, Float> CHANTS = new MapMaker().weakKeys().makeMap();
    /**
     * The tickCount-based time at which an entity's cannon chant was first seen with amplifier
     * 255.
     */
    private static final Map<LivingEntity, Float> READY = new MapMaker().weakKeys().makeMap();

    /**
     * Power chosen by scrolling that the server has not yet confirmed. A value of -1 means none is
     * pending.
     */
    private static int pendingPower = -1;

    private SpellBeamClient() {
    }

    /**
     * Packets arriving with no level loaded are dropped.
     */
    public static void add(SpellBeamFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            BEAMS.add(new Beam(packet.kind(), packet.start(), packet.end(), packet.power(),
                    packet.palette(), packet.seed(), level.getGameTime()));
        }
    }

    /**
     * A pending choice wins. Otherwise the amplifier is clamped to 1..100, so an amplifier of 0
     * shows as 1.
     */
    private static int localPower(MobEffectInstance chant) {
        return pendingPower > 0 ? pendingPower : Mth.clamp(chant.getAmplifier(), 1, 100);
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Acts only for a player with no screen open and only while the holy ray chant effect is
        // registered.
        if (mc.player == null || mc.screen != null || !NightmareMobEffects.HOLY_RAY_CHANT.isBound()) {
            return;
        }
        MobEffectInstance chant = mc.player.getEffect(NightmareMobEffects.HOLY_RAY_CHANT);
        if (chant == null) {
            return;
        }
        // Consumes the scroll while chanting so it drives power instead of other scroll handling.
        event.setCanceled(true);
        int power = localPower(chant);
        int dir = event.getScrollDeltaY() > 0 ? 1 : -1;
        // Steps by 1 below 10 and by 5 from 10 up. Going down from 10 moves to 9, going up from 10
        // moves to 15, and going down from 15 moves to 10.
        int step = (dir < 0 ? power <= 10 : power < 10) ? 1 : 5;
        // Clamping makes a scroll past 1 or 100 leave power unchanged, so no packet is sent.
        int next = Mth.clamp(power + dir * step, 1, 100);
        if (next != power) {
            pendingPower = next;
            PacketDistributor.sendToServer(new HolyRayPowerPacket(next));
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !NightmareMobEffects.HOLY_RAY_CHANT.isBound()) {
            return;
        }
        MobEffectInstance chant = mc.player.getEffect(NightmareMobEffects.HOLY_RAY_CHANT);
        if (chant == null) {
            // Dropping the pending value when the chant ends makes the next chant start from the
            // server's amplifier.
            if (pendingPower > 0 && chant == null) {
                pendingPower = -1;
            }
            return;
        }
        // Once the server amplifier equals the pending value, the choice is confirmed and the
        // local override is no longer needed.
        if (pendingPower == chant.getAmplifier()) {
            pendingPower = -1;
        }

        GuiGraphics g = event.getGuiGraphics();
        Component text = Component.translatable("trnightmare.skill.holy_ray.power", localPower(chant));
        // The text is centered horizontally, 14 pixels below the screen center.
        int x = g.guiWidth() / 2 - mc.font.width(text) / 2;
        int y = g.guiHeight() / 2 + 14;
        g.drawString(mc.font, text, x, y, 0xFFE14D, true);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Both chant effects are read below, so the pass is skipped unless both are registered.
        if (!NightmareMobEffects.CANNON_CHANT.isBound() || !NightmareMobEffects.HOLY_RAY_CHANT.isBound()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, queued beams are discarded.
        if (level == null) {
            BEAMS.clear();
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        boolean drew = false;

        // Also drops beams born after now, which would otherwise have a negative age.
        BEAMS.removeIf(b -> now < b.born() || now - b.born() > (b.kind() == 0 ? CANNON_LIFE * 2.0F : HOLY_LIFE * 1.8F));
        for (Beam beam : BEAMS) {
            float t = (now - beam.born()) + partial;
            drew = true;
            // In the player's own first-person view, the start point is moved to where the charge
            // was drawn.
            Vec3 start = fromOwnHand(mc, beam.start(), partial);
            if (beam.kind() == 0) {
                VFXHelper.Firing.flameCannon(layers, world, camPos, start, beam.end(), t, CANNON_LIFE,
                        CANNON_WIDTH, beam.seed(), VFXHelper.Colors.cannon(beam.palette()));
            } else {
                VFXHelper.Firing.holyRayBeam(layers, world, camPos, start, beam.end(), t, HOLY_LIFE,
                        beam.power(), beam.seed(), VFXHelper.Colors.holy(beam.palette()));
            }
        }

        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity entity)) {
                continue;
            }
            MobEffectInstance cannon = entity.getEffect(NightmareMobEffects.CANNON_CHANT);
            MobEffectInstance holy = entity.getEffect(NightmareMobEffects.HOLY_RAY_CHANT);
            // READY is cleared as soon as the cannon chant is gone, even if a holy chant remains.
            if (cannon == null) {
                READY.remove(entity);
            }
            if (cannon == null && holy == null) {
                CHANTS.remove(entity);
                continue;
            }

            // This uses entity tickCount and not level game time, so CHANTS stores times in the
            // same units.
            float t = entity.tickCount + partial;
            float start = CHANTS.computeIfAbsent(entity, k -> t);
            // If the stored start lies ahead of t, the entity's tickCount has gone back, so the
            // chant is rebased to now.
            if (start > t) {
                CHANTS.put(entity, t);
                start = t;
            }
            drew = true;

            if (cannon != null) {
                // An amplifier of 255 marks the charge as ready. Otherwise the charge fills over
                // amplifier × 20 ticks (at least 20), capped at 0.95. With amplifier 3 it takes 60
                // ticks, so after 30 ticks it is at 0.5.
                boolean ready = cannon.getAmplifier() == 255;
                float progress = ready ? 1.0F : Mth.clamp((t - start) / Math.max(20.0F, cannon.getAmplifier() * 20.0F), 0.0F, 0.95F);
                Vec3 at = chargePoint(mc, entity, partial);
                int[] cannonPalette = SpellCosmeticsClient.cannon(entity.getId());
                VFXHelper.Firing.cannonCharge(layers, world, camPos, at, t, progress, entity.getId(),
                        cannonPalette);
                if (ready) {
                    // `since` is the time elapsed from the first frame this entity was seen ready.
                    float since = t - READY.computeIfAbsent(entity, k -> t);
                    VFXHelper.Firing.chantReady(layers, world, camPos, at, t, since, 0.45F,
                            cannonPalette[0], cannonPalette[1]);
                } else {
                    READY.remove(entity);
                }
            }
            if (holy != null) {
                // The halo fills linearly over 100 ticks.
                float progress = Mth.clamp((t - start) / 100.0F, 0.0F, 1.0F);
                // For the local player the halo reflects any pending scrolled power. Other
                // entities use their clamped amplifier.
                int power = entity == mc.player ? localPower(holy) : Mth.clamp(holy.getAmplifier(), 1, 100);
                Vec3[] halo = HolyRayMagic.halo(chargePoint(mc, entity, partial), entity.getViewVector(partial));
                VFXHelper.Firing.holyHalo(layers, world, camPos, halo, t, progress, power / 100.0F,
                        SpellCosmeticsClient.holy(entity.getId()));
            }
        }

        // Nothing is emitted on frames that queued no beam or chant visual.
        if (drew) {
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            layers.emit(buffers, world);
            VFXHelper.Layers.endBatch(buffers);
        }
    }

    /**
     * Only beams starting within 1.5 blocks of the player's hand are shifted, by the gap between
     * the first-person charge point and hand + 0.4 × look. Other beams and other views keep the
     * packet start.
     */
    private static Vec3 fromOwnHand(Minecraft mc, Vec3 start, float partial) {
        if (mc.player == null || mc.getCameraEntity() != mc.player || !mc.options.getCameraType().isFirstPerson()) {
            return start;
        }
        Vec3 hand = NapalmBurstMagic.hand(mc.player, partial);
        if (start.distanceTo(hand) > 1.5D) {
            return start;
        }
        return start.add(chargePoint(mc, mc.player, partial)
                .subtract(hand.add(mc.player.getViewVector(partial).scale(0.4D))));
    }

    /**
     * In first person the point is eye + 1.1 × look + 0.35 sideways − 0.35 up. Sideways is look ×
     * up, replaced by the x axis when looking almost straight up or down would make it near zero.
     * In other views the point is the hand + 0.4 × look.
     */
    private static Vec3 chargePoint(Minecraft mc, LivingEntity entity, float partial) {
        if (entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = entity.getViewVector(partial);
            Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
            right = right.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
            return entity.getEyePosition(partial)
                    .add(look.scale(1.1D))
                    .add(right.scale(0.35D))
                    .add(0.0D, -0.35D, 0.0D);
        }
        return NapalmBurstMagic.hand(entity, partial).add(entity.getViewVector(partial).scale(0.4D));
    }
}
