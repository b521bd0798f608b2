package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.MonspeetConfig;
import com.github.ixrotro.trnightmare.entity.demon.MonspeetEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for Monspeet — the GeckoLib model does the animating; this adds the demon cosmetics
 * (wings and head markings) as a render layer, and the spell VFX anchored to his hand bones.
 */
public class MonspeetRenderer extends GeoEntityRenderer<MonspeetEntity>
{
    /** Ticks the wings take to grow in late in action 5. */
    private static final float WING_GROW_TICKS = 15f;
    /** Ticks the wings take to open at an action's start and close at its end. */
    private static final float WING_SPREAD_TICKS = 8f;
    /** Spread of the wings when no action holds them open. */
    private static final float WING_REST_SPREAD = 0.15f;

    /**
     * This field is kept so render() can reset the layer each frame and read its hand captures.
     */
    private final MonspeetCosmeticLayer cosmeticLayer;

    public MonspeetRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx, new MonspeetModel());
        this.shadowRadius = 0.6F;
        this.cosmeticLayer = new MonspeetCosmeticLayer(this);
        this.addRenderLayer(cosmeticLayer);
    }

    @Override
    public boolean shouldRender(MonspeetEntity entity, Frustum frustum, double x, double y, double z)
    {
        // The entity's own distance check runs before the frustum test.
        if (!entity.shouldRender(x, y, z)) return false;
        MonspeetConfig cfg = MonspeetConfig.get();
        // The box is inflated by the larger ground-effect radius plus 2 blocks, so firestorm and
        // rise effects still draw when Monspeet is off-screen.
        return frustum.isVisible(entity.getBoundingBox().inflate(Math.max(cfg.firestormRadius, cfg.riseRadius) + 2));
    }

    @Override
    protected float getDeathMaxRotation(MonspeetEntity entity)
    {
        // Zero turns off the death tip-over, so the body stays upright while dying.
        return 0f;
    }

    /** Wing presence in [0,1]: none before stage 1, growing in from tick 96 of action 5, otherwise full. */
    private static float wingPresent(int action, int stage, float age)
    {
        if (stage < 1) return 0f;
        // With 15 grow ticks, age 103.5 gives 0.5 and age 111 or later gives full wings.
        if (action == 5 && age >= 96f)
            return Mth.clamp((age - 96f) / WING_GROW_TICKS, 0f, 1f);
        return 1f;
    }

    /**
     * How far the wings are spread: they open over the first {@code WING_SPREAD_TICKS} of an
     * action, hold, and close over its last ones; outside the timed actions they rest.
     */
    private static float wingSpread(int action, float age)
    {
        // Action length in ticks.
        int len = switch (action)
        {
            case 2 -> 40;
            case 3 -> 40;
            case 5 -> 116;
            default -> 0;
        };
        if (len == 0) return WING_REST_SPREAD;
        // With action 2 (length 40), age 4 gives open 0.5 and spread 0.575. Ages 8 to 32 hold full
        // spread. Once age passes the length, open clamps to 0, which is the rest spread.
        float open = Mth.clamp(Math.min(age, len - age) / WING_SPREAD_TICKS, 0f, 1f);
        return Mth.lerp(open, WING_REST_SPREAD, 1f);
    }

    /** The entity-local position of a bone point the layer captured, or {@code fallback} if that
     * bone didn't fire this frame. */
    private static Vec3 hand(boolean captured, Vector3f at,
                             Matrix4f toEntity, Vec3 fallback)
    {
        // Writing into a new vector leaves the layer's captured point unchanged.
        return captured ? new Vec3(toEntity.transformPosition(at, new Vector3f())) : fallback;
    }

    @Override
    public void render(MonspeetEntity entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight)
    {
        cosmeticLayer.beginFrame();          // clear last frame's captures before the bone callbacks run
        // The parent render runs the layer's bone callbacks, so hand captures are only valid after
        // this call.
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);

        MonspeetConfig cfg = MonspeetConfig.get();
        float t = entity.tickCount + partialTick;
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
        float h = entity.getBbHeight();
        int action = entity.action();
        int stage = entity.stage();
        float age = entity.actionAge(partialTick);
        // Fade the effects out over the death animation.
        float alpha = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 1f;
        // The entity id seeds the VFX so the procedural shapes stay the same from frame to frame.
        long seed = entity.getId();
        Vec3 chest = new Vec3(0, h * 0.55, 0);

        // Head markings and aura appear from stage 1 onward; markings hide once the death fade passes half.
        boolean risen = stage >= 1;
        // The markings flag is false once the death alpha reaches 0.5, which is 10 ticks into
        // deathTime.
        cosmeticLayer.draw(bufferSource, t,
                wingSpread(action, age), wingPresent(action, stage, age) * alpha, risen && alpha > 0.5f);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        if (risen)
            VFXHelper.Firing.zeldrisAura(layers, null, cam, h, 1, t, alpha, seed);

        // Hand positions from the bones the cosmetic layer captured this frame,
        // falling back to a point in front of the chest.
        Matrix4f toEntity = new Matrix4f(poseStack.last().pose()).invert();
        // The bone points were captured in render space. The inverse of the current pose maps them
        // back to entity-local space, the same frame as cam and chest.
        Vec3 right = hand(cosmeticLayer.hasRightHand(), cosmeticLayer.rightHand(),
                toEntity, chest.add(forward.scale(0.5)));
        Vec3 left = hand(cosmeticLayer.hasLeftHand(), cosmeticLayer.leftHand(),
                toEntity, chest.add(forward.scale(0.5)));

        switch (action)
        {
            case 1 -> {
                // Hand flames during the volley; the left hand joins when more than one shot is fired.
                int shots = Math.max(1, entity.shots());
                // Shots fire 3 ticks apart from tick 8. With 3 shots the last is at tick 14, and
                // the flames stay until tick 16.
                float last = 8 + (shots - 1) * 3;
                if (age < last + 2f)
                {
                    // The flame reaches its full 0.24 size at age 8.
                    float g = 0.24F * Mth.clamp(age / 8f, 0f, 1f); // grow the flame in
                    VFXHelper.Firing.monspeetHandFlame(layers, null, cam, right, t, g, alpha, seed);
                    if (shots > 1)
                        VFXHelper.Firing.monspeetHandFlame(layers, null, cam, left, t, g, alpha, seed + 1);
                }
            }
            case 2 -> {
                // Flames in both palms and a larger one above the head.
                float last = 14 + Math.max(1, entity.shots()) * 3;
                // With 2 shots the flames last until tick 20.
                if (age < last)
                {
                    // Full size is reached at age 14.
                    float g = Mth.clamp(age / 14f, 0f, 1f);
                    VFXHelper.Firing.monspeetHandFlame(layers, null, cam, right, t, 0.28F * g, alpha, seed);
                    VFXHelper.Firing.monspeetHandFlame(layers, null, cam, left, t, 0.28F * g, alpha, seed + 1);
                    VFXHelper.Firing.monspeetHandFlame(layers, null, cam, new Vec3(0, h + 0.6, 0),
                            t, 0.6F * g, alpha, seed + 2);
                }
            }
            case 3 -> VFXHelper.Firing.monspeetFirestorm(layers, null, cam,
                    Vec3.ZERO, (float) cfg.firestormRadius, age, 18f, seed);
            // The proclaim effect's clock starts at tick 12 of the action.
            case 4 -> VFXHelper.Firing.zeldrisProclaim(layers, null, cam,
                    chest, age - 12f, seed);
            // The ascend effect's clock starts at tick 76 of the action.
            case 5 -> VFXHelper.Firing.zeldrisAscend(layers, null, cam, new Vec3(0, 0.6, 0),
                    (float) cfg.riseRadius, age - 76f, 20f, 1, seed);
            default -> { }
        }

        // All spell VFX are emitted once, in the entity's base pose frame.
        layers.emit(bufferSource, poseStack.last().pose());
    }
}
