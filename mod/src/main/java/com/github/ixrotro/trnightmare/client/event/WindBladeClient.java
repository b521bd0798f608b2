/*
 * Replays wind-blade volleys on the client from one spawn packet plus one stop packet per struck
 * blade. handle() creates a Volley on action 0, deriving each blade's direction from
 * LifeExorcisingWindMagic, and any other action freezes one blade at the reported position and
 * arrival tick. Each frame after particles, expired volleys are pruned, flying blades are placed
 * along their direction from the launch origin, and stopped blades fade in place while a cut
 * effect plays. Range and speed are read from cfg() every frame.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind.LifeExorcisingWindMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.WindBladeFxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class WindBladeClient {

    private static final float CUT_LIFE = 8f;   // lifetime of the cut effect, in ticks
    /**
     * Base blade radius; flying blades grow from half to full size.
     */
    private static final float BLADE_RADIUS = 1.1f;

    /** Per-volley flight state. Blade trajectories are recomputed locally from the packet so no
     *  moving point crosses the wire — only the striking instant does. */
    private static final class Volley {
        final Vec3 origin;
        final Vec3[] dirs;
        /**
         * -1 means the blade is still flying; otherwise the tick it struck.
         */
        final long[] stopAt;
        final Vec3[] stopPos;
        final long seed;
        final long born;

        Volley(WindBladeFxPacket p, long born) {
            this.origin = p.pos();
            this.seed = p.seed();
            this.born = born;
            // Blade count fixes the array length, which handle() uses to bounds-check blade
            // indices.
            int n = LifeExorcisingWindMagic.blades();
            this.dirs = new Vec3[n];
            this.stopAt = new long[n];
            this.stopPos = new Vec3[n];
            for (int i = 0; i < n; i++) {
                dirs[i] = LifeExorcisingWindMagic.bladeDir(p.look(), i);
                stopAt[i] = -1;
            }
        }
    }

    private static final Map<Integer, Volley> VOLLEYS = new HashMap<>();

    private WindBladeClient() {
    }

    public static void handle(WindBladeFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Action 0 spawns a volley; any other action stops one blade of it.
        if (packet.action() == 0) {
            // A reused volleyId replaces the earlier volley.
            VOLLEYS.put(packet.volleyId(), new Volley(packet, now));
            return;
        }
        Volley v = VOLLEYS.get(packet.volleyId());
        // Stop packets for unknown or pruned volleys, or out-of-range blades, are ignored.
        if (v == null || packet.blade() < 0 || packet.blade() >= v.dirs.length) return;
        v.stopAt[packet.blade()] = now;
        v.stopPos[packet.blade()] = packet.pos();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VOLLEYS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            VOLLEYS.clear();
            return;
        }
        long now = level.getGameTime();
        float range = LifeExorcisingWindMagic.cfg().range;
        // Floor avoids dividing by zero when computing flight.
        float speed = Math.max(0.01f, LifeExorcisingWindMagic.cfg().speed);
        float flight = range / speed;

        // Volleys live flight + CUT_LIFE + 2 ticks; range 20 at speed 2 gives flight 10, so
        // removal comes once older than 20 ticks.
        VOLLEYS.values().removeIf(v -> now < v.born || now - v.born > flight + CUT_LIFE + 2);
        if (VOLLEYS.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate(
                (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);

        VFXHelper.Layers L = new VFXHelper.Layers();
        for (Volley v : VOLLEYS.values()) {
            float t = (now - v.born) + partial;
            for (int i = 0; i < v.dirs.length; i++) {
                Vec3 d = v.dirs[i];
                // Distinct seed per blade, offset by 31 per index.
                long seed = v.seed + i * 31L;
                if (v.stopAt[i] >= 0) {
                    // The frozen blade fades out over 3 ticks, while the cut effect runs for
                    // CUT_LIFE ticks.
                    float since = (now - v.stopAt[i]) + partial;
                    Vec3 at = v.stopPos[i];
                    // Frozen blade fading out where it struck, together with the cut effect.
                    VFXHelper.Firing.windBlade(L, world, camPos, at, d,
                            LifeExorcisingWindMagic.bladeRoll(i), t, BLADE_RADIUS,
                            Mth.clamp(1f - since / 3f, 0f, 1f), seed);
                    VFXHelper.Firing.windCut(L, world, camPos, at, d, since, CUT_LIFE, seed);
                } else {
                    // Distance flown, capped at range; speed 2 at t 4.5 gives 9 blocks.
                    float travel = Math.min(range, t * speed);
                    // Fades out over the last 6 blocks of range.
                    float fade = 1f - VFXHelper.MathHelper.smoothstep(range - 6f, range, travel);
                    // Grows over the first 3 ticks.
                    float grow = VFXHelper.MathHelper.smoothstep(0f, 3f, t);
                    VFXHelper.Firing.windBlade(L, world, camPos, v.origin.add(d.scale(travel)), d,
                            LifeExorcisingWindMagic.bladeRoll(i), t,
                            BLADE_RADIUS * (0.5f + 0.5f * grow), fade, seed);
                }
            }
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        L.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
