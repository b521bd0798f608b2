package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.FuturePredictionPacket;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Cliente de Future Prediction. Recibe por {@link FuturePredictionPacket} el estado de la pasiva, los golpes
 * cuerpo a cuerpo anunciados y los lanzamientos de habilidades; mientras el estado siga vigente simula cada tick
 * la trayectoria de los proyectiles cercanos que alcanzarían al jugador local y lo dibuja todo en el mundo y
 * como marcadores en el borde de la pantalla.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FuturePredictionClient {

    /** Ticks de validez del último paquete de estado antes de caducar. */
    private static final long STATE_TIMEOUT = 70L;
    /** Tramo final de la trayectoria (en bloques) que se recorta delante del jugador. */
    private static final double READ_DISTANCE = 1.6;
    /** Ticks que un golpe sigue visible tras su impacto. */
    private static final int STRIKE_TAIL = 4;
    /** Producto escalar con la mirada por encima del cual la fuente se considera visible y no lleva marcador. */
    private static final double ON_SCREEN_DOT = 0.55;
    /** Tamaño en píxeles del HUD de cada bloque del chevron del marcador lateral. */
    private static final int MARKER_PIXEL = 2;
    /** Color (rgb) del marcador lateral con urgencia baja. */
    private static final int AZURE = 0x5FD8FF;
    /** Color (rgb) del marcador lateral con urgencia alta. */
    private static final int WARN = 0xFF4E62;

    /**
     * Long.MIN_VALUE means no state packet has been received. lookahead and range hold these
     * defaults until the first one arrives, after which handle keeps them within 5..100 ticks and
     * 4..96 blocks.
     */
    private static long stateAt = Long.MIN_VALUE;
    private static int lookahead = 40;
    private static double range = 32.0;
    private static final List<Threat> THREATS = new ArrayList<>();
    /** Golpes cuerpo a cuerpo anunciados, indexados por id de la entidad atacante. */
    private static final Map<Integer, Strike> STRIKES = new HashMap<>();
    /** Lanzamientos de habilidades en curso: caster, inicio y duración. */
    private static final List<Cast> CASTS = new ArrayList<>();

    private FuturePredictionClient() {
    }

    /** Proyectil que amenaza al jugador local: trayectoria predicha desde el proyectil hasta cerca del jugador. */
    private record Threat(int entityId, Vec3[] path, int eta) {
    }

    /** Golpe anunciado: tick de inicio, tick de impacto y alcance. */
    private record Strike(long start, long impact, float reach) {
    }

    /** Lanzamiento en curso: caster, tick de inicio y duración (life). */
    private record Cast(int entityId, long born, int life) {
    }

    public static void handle(FuturePredictionPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> {
                stateAt = now;
                // Example: ticks 200 becomes 100, and 2 becomes 5.
                lookahead = Mth.clamp(packet.ticks(), 5, 100);
                range = Mth.clamp(packet.value(), 4.0f, 96.0f);
            }
            // put replaces any earlier strike from the same attacker. The impact is at least one
            // tick after the start.
            case 1 -> STRIKES.put(packet.entityId(), new Strike(
                    now, now + Math.max(1, packet.ticks()), packet.value()));
            case 2 -> {
                // Una entrada por caster: un nuevo lanzamiento sustituye al anterior.
                CASTS.removeIf(c -> c.entityId() == packet.entityId());
                // A cast lasts at least 10 ticks.
                CASTS.add(new Cast(packet.entityId(), now, Math.max(10, packet.ticks())));
            }
            default -> {
            }
        }
    }

    private static boolean active(ClientLevel level) {
        // The sentinel is checked first because subtracting Long.MIN_VALUE from the game time
        // would overflow. The state counts as active from 0 to 70 ticks after the last state
        // packet, and a negative difference means the game time went back.
        return stateAt != Long.MIN_VALUE
                && level.getGameTime() - stateAt >= 0
                && level.getGameTime() - stateAt <= STATE_TIMEOUT;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // Threats are rebuilt from scratch every tick. They are cleared even without a player so
        // stale paths are never drawn.
        THREATS.clear();
        if (player == null || level == null) {
            STRIKES.clear();
            CASTS.clear();
            // Leaving the world drops every strike and cast and deactivates the state.
            stateAt = Long.MIN_VALUE;
            return;
        }
        long now = level.getGameTime();
        // Strikes expire shortly after their impact, casts after their life; both drop if the game time went back.
        STRIKES.values().removeIf(s -> now > s.impact() + STRIKE_TAIL || now < s.start());
        CASTS.removeIf(c -> now - c.born() > c.life() || now < c.born());
        if (!active(level)) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(range);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area,
                p -> p.isAlive() && p.getOwner() != player)) {
            Threat threat = simulate(level, player, projectile);
            if (threat != null) {
                THREATS.add(threat);
            }
        }
    }

    /** Simula la trayectoria de un proyectil; devuelve la amenaza o null si no alcanza al jugador. */
    private static Threat simulate(ClientLevel level, LocalPlayer player, Projectile projectile) {
        Vec3 pos = projectile.position();
        Vec3 vel = projectile.getDeltaMovement();
        // 0.0025 is 0.05 squared, so anything slower than 0.05 blocks per tick is treated as at
        // rest.
        if (vel.lengthSqr() < 0.0025) {
            return null;
        }
        // Solo proyectiles que se acercan al jugador.
        if (player.getBoundingBox().getCenter().subtract(pos).dot(vel) <= 0) {
            return null;
        }
        // Example: a projectile 0.5 wide grows the box by 0.55 on each side.
        AABB body = player.getBoundingBox().inflate(0.3 + projectile.getBbWidth() * 0.5);
        double gravity = projectile.getGravity();
        List<Vec3> pts = new ArrayList<>();
        pts.add(pos);

        for (int step = 1; step <= lookahead; step++) {
            Vec3 next = pos.add(vel);
            // clip catches a projectile that crosses the box within one tick. contains covers a
            // segment that ends inside without a reported entry.
            Optional<Vec3> hit = body.clip(pos, next);
            if (hit.isPresent() || body.contains(next)) {
                pts.add(hit.orElse(next));
                return readFrom(pts, projectile.getId(), step);
            }
            // Un bloque en medio detiene el proyectil.
            BlockHitResult block = level.clip(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
            if (block.getType() != HitResult.Type.MISS) {
                return null;
            }
            pts.add(next);
            pos = next;
            // Position moves with the current velocity before drag and gravity change it for the
            // next step. eta is the step count at the hit.
            vel = advance(projectile, vel, gravity);
        }
        return null;
    }

    /** Físicas por tipo de proyectil: aceleración y fricción de los disparos acelerados, fricción de flechas y lanzables. */
    private static Vec3 advance(Projectile projectile, Vec3 vel, double gravity) {
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            // Adds the acceleration along the current direction, applies 0.95 drag, then gravity.
            // Example: speed 1.0, power 0.1, no gravity gives 1.1 * 0.95 = 1.045.
            return vel.add(vel.normalize().scale(hurting.accelerationPower)).scale(0.95)
                    .subtract(0, gravity, 0);
        }
        double drag = projectile instanceof AbstractArrow || projectile instanceof ThrowableProjectile
                ? 0.99 : 1.0;
        return vel.scale(drag).subtract(0, gravity, 0);
    }

    /** Recorta los últimos READ_DISTANCE bloques de la trayectoria (nunca dibuja contra la cara). */
    private static Threat readFrom(List<Vec3> pts, int entityId, int eta) {
        // Walks back from the impact point, removing 1.6 blocks of path. If the last segment is
        // 1.0 and the one before is 2.0, the last is dropped and the new end sits 0.6 before the
        // cut segment's end. A path shorter than 1.6 yields null, so no threat.
        double need = READ_DISTANCE;
        for (int i = pts.size() - 1; i > 0; i--) {
            Vec3 a = pts.get(i - 1);
            Vec3 b = pts.get(i);
            double len = a.distanceTo(b);
            if (len >= need) {
                // i is at least 1, so the path always keeps the projectile's start plus the cut
                // point.
                List<Vec3> kept = new ArrayList<>(pts.subList(0, i));
                kept.add(b.add(a.subtract(b).scale(need / len)));
                return new Threat(entityId, kept.toArray(new Vec3[0]), eta);
            }
            need -= len;
        }
        return null;
    }

    /** Urgencia 0 (en la frontera del rango de predicción) → 1 (impacto inmediato). */
    private static float urgency(int eta) {
        // Example: eta 10 with lookahead 40 gives 0.75.
        return Mth.clamp(1.0f - (float) eta / (float) lookahead, 0f, 1f);
    }

    /** Progreso de un golpe (0 → 1) entre su inicio y su impacto. */
    private static float strikeProgress(Strike s, long tick, float partial) {
        // Example: start 100, impact 110, tick 105 and partial 0.5 give 0.55. Past the impact it
        // stays at 1.
        return Mth.clamp(((tick - s.start()) + partial) / Math.max(1f, s.impact() - s.start()),
                0f, 1f);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (THREATS.isEmpty() && STRIKES.isEmpty() && CASTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long tick = level.getGameTime();
        float now = tick + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Paths are in world coordinates. This matrix makes them camera-relative.
        Matrix4f m = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Trayectorias de los proyectiles peligrosos.
        for (Threat threat : THREATS) {
            // The array is copied so that replacing the first point does not alter the stored
            // threat.
            Vec3[] path = threat.path().clone();
            Entity source = level.getEntity(threat.entityId());
            if (source != null) {
                // El arranque del trail sigue la posición interpolada de la entidad.
                path[0] = source.getPosition(partial);
            }
            VFXHelper.Firing.futureTrajectory(layers, null, cam, path, urgency(threat.eta()), now, 1f);
        }
        // Golpes anunciados de atacantes vivos, desde el atacante hasta los pies del jugador.
        Vec3 feet = player.getPosition(partial);
        for (java.util.Map.Entry<Integer, Strike> e : STRIKES.entrySet()) {
            Entity attacker = level.getEntity(e.getKey());
            if (attacker == null || !attacker.isAlive()) {
                continue;
            }
            Strike s = e.getValue();
            // Se desvanece en los 4 ticks siguientes al impacto.
            float a = 1f - Mth.clamp(((tick - s.impact()) + partial) / 4f, 0f, 1f);
            VFXHelper.Firing.futureStrike(layers, null, cam, attacker.getPosition(partial), feet,
                    s.reach(), strikeProgress(s, tick, partial), now, a);
        }
        // Lanzamientos en curso, desde el caster hacia el pecho del jugador.
        Vec3 chest = feet.add(0, (double) player.getBbHeight() * 0.6, 0);
        for (Cast c : CASTS) {
            Entity caster = level.getEntity(c.entityId());
            if (caster == null) {
                continue;
            }
            VFXHelper.Firing.futureCast(layers, null, cam, caster.getPosition(partial), caster.getBbHeight(),
                    chest, (tick - c.born()) + partial, c.life());
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, m);
        VFXHelper.Layers.endBatch(buffers);
    }

    /**
     * Marcadores laterales: para cada amenaza, golpe o lanzamiento cuya fuente queda fuera de la vista, dibuja un
     * chevron en un círculo alrededor del centro de la pantalla apuntando hacia ella.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // No markers while the GUI is hidden or a screen is open.
        if (player == null || level == null || mc.options.hideGui || mc.screen != null) {
            return;
        }
        if (THREATS.isEmpty() && STRIKES.isEmpty() && CASTS.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long tick = level.getGameTime();
        float now = tick + partial;
        GuiGraphics g = event.getGuiGraphics();
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial);
        // Yaw 0 gives forward (0, 1) along +Z, and yaw 90 gives (-1, 0).
        double yaw = Math.toRadians(player.getViewYRot(partial));
        double fx = -Math.sin(yaw);       // adelante horizontal
        double fz = Math.cos(yaw);
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        // Example: a 480x270 GUI gives a radius of 97.
        int radius = (int) (Math.min(g.guiWidth(), g.guiHeight()) * 0.36f);
        for (Threat threat : THREATS) {
            Entity source = level.getEntity(threat.entityId());
            if (source != null) {
                edgeMarker(g, eye, look, fx, fz, cx, cy, radius,
                        source.getPosition(partial), urgency(threat.eta()), now);
            }
        }
        for (java.util.Map.Entry<Integer, Strike> e : STRIKES.entrySet()) {
            Entity attacker = level.getEntity(e.getKey());
            if (attacker != null && attacker.isAlive()) {
                edgeMarker(g, eye, look, fx, fz, cx, cy, radius,
                        attacker.getPosition(partial), strikeProgress(e.getValue(), tick, partial),
                        now);
            }
        }
        for (Cast c : CASTS) {
            Entity caster = level.getEntity(c.entityId());
            if (caster != null) {
                // Urgencia fija para los lanzamientos.
                edgeMarker(g, eye, look, fx, fz, cx, cy, radius,
                        caster.getPosition(partial).add(0, (double) caster.getBbHeight() * 0.6, 0), 0.8f, now);
            }
        }
    }

    /**
     * Chevron en el borde si la fuente NO está en el cono de visión del jugador; color de AZURE (urgencia baja)
     * a WARN (urgencia alta), con opacidad y pulso crecientes con la urgencia (0..1).
     */
    private static void edgeMarker(GuiGraphics g, Vec3 eye, Vec3 look, double fx, double fz,
                                   int cx, int cy, int radius, Vec3 source, float urgency, float now) {
        Vec3 to = source.subtract(eye);
        double dist = to.length();
        // The distance guard avoids dividing by zero. A dot of 0.55 is about 57 degrees off the
        // look direction, and anything closer to the crosshair gets no marker.
        if (dist < 1.0e-3 || look.dot(to.scale(1.0 / dist)) > ON_SCREEN_DOT) {
            return;          // ya visible: sin marker
        }
        // Only the horizontal direction is used, and height is ignored. side projects onto the
        // forward vector and up onto the sideways one. Angle 0 (ahead) puts the marker at the top
        // of the circle, pi (behind) at the bottom, and positive up puts it to the right.
        double side = to.x * fx + to.z * fz;
        double up = to.x * -fz + to.z * fx;
        double angle = Math.atan2(up, side);
        int x = cx + (int) Math.round(Math.sin(angle) * radius);
        int y = cy - (int) Math.round(Math.cos(angle) * radius);
        // Pulso más rápido cuanto mayor es la urgencia.
        float pulse = 0.7f + 0.3f * Mth.sin(now * (0.3f + 0.5f * urgency));
        // Below urgency 0.35 the color is pure AZURE, and it reaches WARN at 1. Urgency 0.675
        // gives an even mix.
        int rgb = VFXHelper.Colors.lerpRgb(Mth.clamp((urgency - 0.35f) / 0.65f, 0f, 1f), AZURE, WARN);
        // Alpha is 0.55..1 from urgency times a pulse of 0.4..1, packed into the top byte.
        int color = ((int) (Mth.clamp(0.55f + 0.45f * urgency, 0f, 1f) * pulse * 255)) << 24 | rgb;
        int shadow = ((int) (0.5f * pulse * 255)) << 24 | 0x050A16;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // The chevron's tip points up at angle 0, so rotating by the same angle keeps it pointing
        // away from the center.
        g.pose().mulPose(Axis.ZP.rotation((float) angle));
        // Chevron de cinco bloques apuntando hacia fuera, con sombra debajo para que se lea sobre cualquier fondo.
        int p = MARKER_PIXEL;
        int[][] chevron = {{0, -2}, {-1, -1}, {1, -1}, {-2, 0}, {2, 0}};
        for (int[] c : chevron) {
            // The shadow is one pixel larger on each side and drawn first, so the colored blocks
            // leave an outline.
            g.fill(c[0] * p - 1, c[1] * p - 1, c[0] * p + p + 1, c[1] * p + p + 1, shadow);
        }
        for (int[] c : chevron) {
            g.fill(c[0] * p, c[1] * p, c[0] * p + p, c[1] * p + p, color);
        }
        g.pose().popPose();
    }
}
