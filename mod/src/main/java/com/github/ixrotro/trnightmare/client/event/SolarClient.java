/*
 * Keeps solar skill effects that arrive as packets and draws them each frame in the world pass.
 * Lasting effects go into three maps keyed by user entity id, and one-shot effects go into a list.
 * `handle` fills these collections, and `onRenderLevelStage` first prunes them and then draws what
 * is left. Each entry records two game times: `born`, the time of the last packet, which drives
 * timeouts and per-renewal progress, and `start`, the time the effect was first seen, which drives
 * the swell-in. The effects are batched into one `VFXBuilder` and emitted once at the end of the
 * frame.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.SolarFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Tracks solar skill effects received from the server and renders them in the world. Lasting effects (aura, charge,
 * gather) stay alive while the server keeps renewing them; one-shot effects play out over a fixed lifetime. Effects of
 * the local player in first person are drawn toned down.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SolarClient {
    /**
     * Base charge size before scaling. It is multiplied by height/1.8 and by 0.45 in first person:
     * a 1.8-tall user gives 0.6 in third person and 0.27 in first person.
     */
    private static final float CHARGE_SIZE = 0.6F;
    /**
     * A charge is dropped if no renewing packet arrives within this many ticks after `born`.
     */
    private static final int CHARGE_TIMEOUT = 8;
    /**
     * A gather is dropped if no renewing packet arrives within this many ticks after `born`.
     */
    private static final int GATHER_TIMEOUT = 14;
    /**
     * Extra ticks an aura survives past its packet life while it fades. It is also the divisor of
     * the fade ramp.
     */
    private static final int AURA_FADE = 10;

    /**
     * Holds one entry per user id; a newer packet for the same user replaces the old entry through
     * `refresh`.
     */
    private static final Map<Integer, Fx> AURAS = new HashMap<>();
    private static final Map<Integer, Fx> CHARGES = new HashMap<>();
    private static final Map<Integer, Fx> GATHERS = new HashMap<>();
    /**
     * A list rather than a map, so several one-shot effects from the same user can play at once.
     */
    private static final List<Fx> BURSTS = new ArrayList<>();

    /** A received packet with the client game time it arrived (born) and the time its effect was first seen (start). */
    private record Fx(SolarFxPacket packet, long born, long start) {
    }

    private SolarClient() {
    }

    /**
     * Dispatches on packet kind. Kinds 0, 2 and 6 renew lasting effects. Kinds 1 and 3 end them.
     * Kinds 4 and 7 end a lasting effect and also start a burst. Kinds 5, 8, 9 and 10 only start a
     * burst. Other kinds are ignored, and so is everything while no level is loaded.
     */
    public static void handle(SolarFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        int user = packet.userId();
        switch (packet.kind()) {
            case 0 -> refresh(AURAS, packet, now);
            case 1 -> AURAS.remove(user);
            case 2 -> refresh(CHARGES, packet, now);
            // Kind 3 cancels both charge and gather without spawning any visual.
            case 3 -> {
                CHARGES.remove(user);
                GATHERS.remove(user);
            }
            case 4 -> {
                CHARGES.remove(user);
                BURSTS.add(new Fx(packet, now, now));
            }
            // Bursts are stamped with born equal to start, since they are never renewed.
            case 5, 8, 9, 10 -> BURSTS.add(new Fx(packet, now, now));
            case 6 -> refresh(GATHERS, packet, now);
            case 7 -> {
                GATHERS.remove(user);
                BURSTS.add(new Fx(packet, now, now));
            }
            default -> {
            }
        }
    }

    /**
     * Carries the earlier `start` forward so a renewal does not restart the aura's swell-in, while
     * `born` moves to now so timeouts count from the latest packet.
     */
    private static void refresh(Map<Integer, Fx> map, SolarFxPacket packet, long now) {
        Fx old = map.get(packet.userId());
        map.put(packet.userId(), new Fx(packet, now, old == null ? now : old.start()));
    }

    /** Lifetime of a one-shot effect, in ticks. */
    private static float burstLife(int kind) {
        return switch (kind) {
            case 4 -> 18;
            case 5 -> 30;
            case 7 -> 46;
            case 8 -> 30;
            case 9 -> 36;
            case 10 -> 34;
            default -> 0;
        };
    }

    /**
     * True only when `user` is the camera entity and the camera is in first-person mode.
     */
    private static boolean firstPerson(Minecraft mc, Entity user) {
        return user == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Uses the dragon-form mouth position when `DragonFormCast` returns one. Otherwise it offsets
     * from the eye by 0.7 along the look vector, 0.3 sideways along the interpolated body yaw, and
     * 0.42 down, all scaled by height/1.8. For example, a user 3.6 tall gives scale 2, which
     * becomes 1.4 forward, 0.6 sideways and 0.84 down.
     */
    private static Vec3 palm(LivingEntity user, float partial) {
        Vec3 mouth = DragonFormCast.mouth(user, partial);
        if (mouth != null) {
            return mouth;
        }
        Vec3 look = user.getViewVector(partial);
        float yaw = Mth.lerp(partial, user.yBodyRotO, user.yBodyRot) * Mth.DEG_TO_RAD;
        float scale = user.getBbHeight() / 1.8F;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw)).scale(0.3 * scale);
        return user.getEyePosition(partial)
                .add(look.scale(0.7 * scale))
                .add(right)
                .add(0.0, -0.42 * scale, 0.0);
    }

    /** Renders all tracked solar effects after the particle stage. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs only once per frame, at the after-particles stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, every collection is emptied so effects from a previous world
        // cannot reappear.
        if (level == null) {
            AURAS.clear();
            CHARGES.clear();
            GATHERS.clear();
            BURSTS.clear();
            return;
        }
        if (AURAS.isEmpty() && CHARGES.isEmpty() && GATHERS.isEmpty() && BURSTS.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        // `time` is the game time with the fractional tick added, so animations move smoothly
        // between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = now + partial;

        Vec3 camPos = event.getCamera().getPosition();
        // Translating by minus the camera position lets effects be given in world coordinates.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // An aura is kept while now is at most born + life + AURA_FADE and its user is a living,
        // alive entity. For example, born 100 and life 20 keeps it through tick 130.
        AURAS.values().removeIf(fx -> {
            if (now <= fx.born() + fx.packet().life() + AURA_FADE) {
                Entity target = level.getEntity(fx.packet().userId());
                if (target instanceof LivingEntity living && living.isAlive()) {
                    return false;
                }
            }
            return true;
        });
        for (Fx fx : AURAS.values()) {
            if (level.getEntity(fx.packet().userId()) instanceof LivingEntity user) {
                SolarFxPacket packet = fx.packet();
                // Swell in over a second after it is first seen, then fade out once the server stops renewing it.
                float grow = Math.min(1.0F, (now - fx.start() + partial) / 20.0F);
                // Equals 1 until the packet life runs out, then falls linearly to 0 over AURA_FADE
                // ticks. With born 100 and life 20, it is 1 at tick 120, 0.5 at 125 and 0 at 130.
                float left = Mth.clamp((fx.born() + packet.life() - now - partial) / (float) AURA_FADE + 1.0F, 0.0F, 1.0F);
                float intensity = grow * left * (firstPerson(mc, user) ? 0.4F : 1.0F);
                // Seeding from the user id keeps each user's aura pattern the same from frame to
                // frame.
                vfx.time(time).seed(user.getId() * 7919L).effects()
                        .solarAura(user.getPosition(partial), intensity, user.getBbHeight(), packet.power(),
                                packet.variant() == 1);
            }
        }

        // Because `born` moves with each renewal, a charge survives only while packets keep
        // arriving at most CHARGE_TIMEOUT ticks apart.
        CHARGES.values().removeIf(fx -> {
            if (now - fx.born() <= CHARGE_TIMEOUT) {
                Entity target = level.getEntity(fx.packet().userId());
                if (target instanceof LivingEntity living && living.isAlive()) {
                    return false;
                }
            }
            return true;
        });
        for (Fx fx : CHARGES.values()) {
            if (level.getEntity(fx.packet().userId()) instanceof LivingEntity user) {
                SolarFxPacket packet = fx.packet();
                // Grow the charge from its starting value (power) over the packet's life.
                float charge = Mth.clamp(packet.power() + (now - fx.born() + partial) / Math.max(1, packet.life()), 0.0F, 1.0F);
                float scale = user.getBbHeight() / 1.8F;
                boolean own = firstPerson(mc, user);
                vfx.time(time).seed(user.getId() * 7919L).effects()
                        .solarCharge(palm(user, partial), charge, CHARGE_SIZE * scale * (own ? 0.45F : 1.0F));
            }
        }

        // Gathers are pruned exactly like charges, but with GATHER_TIMEOUT.
        GATHERS.values().removeIf(fx -> {
            if (now - fx.born() <= GATHER_TIMEOUT) {
                Entity target = level.getEntity(fx.packet().userId());
                if (target instanceof LivingEntity living && living.isAlive()) {
                    return false;
                }
            }
            return true;
        });
        for (Fx fx : GATHERS.values()) {
            if (level.getEntity(fx.packet().userId()) instanceof LivingEntity user) {
                SolarFxPacket packet = fx.packet();
                // Progress starts at power and advances over the packet's life.
                float progress = Mth.clamp(packet.power() + (now - fx.born() + partial) / Math.max(1, packet.life()), 0.0F, 1.0F);
                // Variant 1 passes 1 as the first value and the progress as the second. Otherwise
                // it passes the progress and -1.
                boolean priming = packet.variant() == 1;
                vfx.time(time).seed(user.getId() * 7919L).effects()
                        .solarGather(user.getPosition(partial), priming ? 1.0F : progress,
                                priming ? progress : -1.0F, user.getBbHeight());
            }
        }

        // Example: a kind 4 burst is removed once more than 18 whole ticks have passed since it
        // was born.
        BURSTS.removeIf(fx -> now - fx.born() > burstLife(fx.packet().kind()));
        for (Fx fx : BURSTS) {
            SolarFxPacket packet = fx.packet();
            float age = (now - fx.born() + partial);
            Entity user = level.getEntity(packet.userId());
            // `user` can be null when the entity is not loaded on this client. Bursts still draw
            // from the packet position and direction.
            boolean own = user != null && firstPerson(mc, user);
            // The packet seed, not the user id, fixes this burst's pattern, so two bursts from one
            // user can differ.
            VFXBuilder.Effects effects = vfx.time(time).seed(packet.seed()).effects();
            switch (packet.kind()) {
                case 4 -> {
                    // In the player's own first-person view, the flare starts 1.2 blocks further
                    // along its direction and is drawn at 0.55 power.
                    Vec3 origin = own ? packet.pos().add(packet.dir().normalize().scale(1.2)) : packet.pos();
                    effects.solarFlare(origin, packet.dir(), age, packet.power() * (own ? 0.55F : 1.0F));
                }
                case 5 -> effects.sunCleaver(packet.pos(), packet.dir(), age, packet.power());
                case 7 -> {
                    // Tracks the user's current feet and height when the entity is loaded, and
                    // otherwise falls back to the packet position and a height of 1.8.
                    Vec3 feet = user != null ? user.getPosition(partial) : packet.pos();
                    float height = user != null ? user.getBbHeight() : 1.8F;
                    effects.solarAscend(feet, age, height, packet.variant() == 1);
                }
                case 8 -> effects.crazyProminence(packet.pos(), packet.dir(), age,
                        packet.variant(), packet.power());
                case 9 -> effects.solarSigil(packet.pos(), age, packet.power());
                // The y component of the packet direction is passed as a float argument.
                case 10 -> effects.solarSpiral(packet.pos(), age, packet.power(), (float) packet.dir().y);
                default -> {
                }
            }
        }

        // Every effect queued above goes out in a single emit and flush.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
