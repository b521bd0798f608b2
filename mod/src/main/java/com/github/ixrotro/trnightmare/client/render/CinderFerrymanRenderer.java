package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.netherboss.CinderFerrymanEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for the Cinder Ferryman.
 *
 * <p>The body is drawn entirely through {@link VFXHelper.Firing#cinderFerryman},
 * posed by a {@link VFXHelper.Firing.FerrymanPose} built from the current action.
 * When the boss has a home, the soul river around it is drawn as well, and the
 * hook and ram actions add a chain toward the aim point or the tethered entity.
 */
public class CinderFerrymanRenderer extends EntityRenderer<CinderFerrymanEntity> {

    /** Model height passed to {@link VFXHelper.Firing#cinderFerryman}. */
    public static final float HEIGHT = 3.6f;

    public CinderFerrymanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.6f;
    }

    @Override public boolean shouldRender(CinderFerrymanEntity e, Frustum f, double cx, double cy, double cz) {
        if (!e.shouldRender(cx, cy, cz)) return false;
        // The rig and its chains reach past the hitbox, so 6 blocks of margin keep them from being
        // culled at the screen edge.
        AABB box = e.getBoundingBox().inflate(6.0);
        if (e.hasHome()) { // the river lies outside the body box
            double r = e.arenaRadius();
            // The river box spans the arena radius on both horizontal axes and 3 blocks vertically
            // around home, and is merged with the body box.
            box = box.minmax(new AABB(e.home(), e.home()).inflate(r, 3.0, r));
        }
        return f.isVisible(box);
    }

    @Override public ResourceLocation getTextureLocation(CinderFerrymanEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override public void render(CinderFerrymanEntity e, float yaw, float a, PoseStack ps,
                                 MultiBufferSource buffers, int light) {
        // Continuous time in ticks: tick count plus the partial tick, so motion stays smooth
        // between ticks.
        float t = e.tickCount + a;
        Vec3 feet = e.getPosition(a);
        // Every position handed to VFXHelper is relative to the interpolated feet, which is why
        // the body itself sits at Vec3.ZERO.
        Vec3 c = entityRenderDispatcher.camera.getPosition().subtract(feet); // camera-relative

        // The body heading is the rig's frame, independent of where the head turns.
        Vec3 facing = Vec3.directionFromRotation(0f, Mth.rotLerp(a, e.yBodyRotO, e.yBodyRot));

        int act = e.action();
        // Ticks since the current action began, including the partial tick.
        float ak = e.actionAge(a);
        // Only the current action's cue is set; the others keep their idle values.
        float swing = -1f, draw = -1f;
        // Idle values are -1 for swing, draw and brace and 0 for the rest, except float_, which is
        // 1 whenever the hull is present.
        float cannon = 0f, brace = -1f, ram = 0f, burn = 0f, float_ = e.hull() ? 1f : 0f;
        switch (act) {
            // Ramps from 0 to 1 over 28 ticks, so ak = 14 gives 0.5; the ramps below work the same
            // way over their own lengths.
            case 1 -> swing = Mth.clamp(ak / 28f, 0f, 1f);
            case 2 -> draw = Mth.clamp(ak / 42f, 0f, 1f);
            case 3 -> cannon = HellMothEmpressRenderer.env(ak, 16f, 36f);
            case 4 -> brace = Mth.clamp(ak / 40f, 0f, 1f);
            case 5 -> ram = HellMothEmpressRenderer.env(ak, 18f, 52f);
            case 6 -> {
                burn = HellMothEmpressRenderer.env(ak, 22f, 50f);
                float_ = Mth.clamp(ak / 22f, 0f, 1f);
            }
            default -> {
            }
        }
        // Death fades the whole rig out over 20 ticks.
        float dis = e.deathTime > 0 ? Mth.clamp((e.deathTime + a) / 20f, 0f, 1f) : 0f;
        float bright = DeathKnightRenderer.NecroLight.of(e, a, light);
        // The pose phase advances 0.11 per tick. dis reaches 1 at deathTime 20, so deathTime 10 at
        // a = 0 gives half faded.
        VFXHelper.Firing.FerrymanPose pose = new VFXHelper.Firing.FerrymanPose(t * 0.11f, swing, draw, cannon,
                brace, ram, float_, burn, dis, DeathKnightRenderer.hurt(e, a), bright);

        VFXHelper.Layers L = new VFXHelper.Layers();
        // The river fades together with the body.
        if (e.hasHome()) {
            // Home is passed relative to the feet, like the camera.
            VFXHelper.Firing.soulRiver(L, null, c, e.home().subtract(feet),
                    (float) e.riverRadius(), (float) e.riverHalf(), t,
                    e.flow(), e.surge(a), 1f - dis, bright);
        }
        VFXHelper.Firing.cinderFerryman(L, null, c, Vec3.ZERO, facing, t, HEIGHT, pose, 1f - dis, e.getId());
        Vec3 aim = e.aim().subtract(feet);
        if (act == 2) {
            Vec3 hook = VFXHelper.Firing.cinderFerrymanHook(Vec3.ZERO, facing, t, HEIGHT, pose);
            // A negative tether means nothing is hooked. An id that resolves to no loaded entity
            // also yields null, and then no taut chain is drawn.
            Entity pulled = e.tether() >= 0 ? e.level().getEntity(e.tether()) : null;
            if (ak < 18f) { // casting: the chain reaching out toward the aim point
                // The chain extends over the first 18 ticks, so ak = 9 draws it half way to the
                // aim point.
                VFXHelper.Firing.ferrymanChain(L, null, c, hook, aim, ak / 18f, false, t, bright);
            } else if (pulled != null) {
                // Hooked: the chain runs taut to the tethered entity's body.
                Vec3 target = pulled.getPosition(a).add(0.0, pulled.getBbHeight() * 0.55, 0.0).subtract(feet);
                // Full length and taut, from the hook point to just above the middle of the
                // target's height.
                VFXHelper.Firing.ferrymanChain(L, null, c, hook, target, 1f, true, t, bright);
            }
        } else if (act == 5 && ak < 18f) {
            // During the first 18 ticks of the ram, the chain reaches from one block above the
            // feet toward the aim point.
            VFXHelper.Firing.ferrymanChain(L, null, c, new Vec3(0, 1, 0), aim, ak / 18f, false, t, bright);
        }
        // Emit only after every layer is added, since all of them share the current pose matrix.
        L.emit(buffers, ps.last().pose());
        super.render(e, yaw, a, ps, buffers, light);
    }
}
