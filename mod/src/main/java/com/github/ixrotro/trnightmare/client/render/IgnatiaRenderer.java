/*
 * Draws the Nether boss Ignatia as pure effects through VFXHelper.Firing. The render method boils
 * the phase, the current action and the action age down into one IgnatiaPose of blend weights. It
 * picks the drawn height from the giant blend and the configured scale, and adds ground telegraphs
 * for the slam and sweep actions. From phase 3 on it also adds the lava lake. All layers are then
 * emitted with the current pose matrix. Envelope timing comes from HellMothEmpressRenderer.env,
 * and the light and hurt values come from DeathKnightRenderer. Culling grows to cover the lake, so
 * the lake is still drawn while the body is off screen.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;
import com.github.ixrotro.trnightmare.entity.netherboss.IgnatiaEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renders Ignatia: the seated and giant forms with their attack poses, her ground
 *  telegraphs, and the lava lake around her home from phase 3 on. */
public class IgnatiaRenderer extends EntityRenderer<IgnatiaEntity> {

    /**
     * This is the base height in blocks, before any giant scaling.
     */
    public static final float HEIGHT = 3.6f;

    public IgnatiaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.2f;
    }

    @Override
    public boolean shouldRender(IgnatiaEntity entity, Frustum frustum,
                                double cx, double cy, double cz) {
        // The entity's own range check runs first, so a boss that is out of range skips the box
        // work.
        if (!entity.shouldRender(cx, cy, cz)) return false;
        AABB box = entity.getBoundingBox().inflate(8.0);
        if (entity.hasHome()) {
            // Include the lava lake around the home so it is not culled with the body.
            double lookAlonePad = entity.lakeRadius() + 2.0;
            // minmax joins the widened body box with a box around the home that reaches the lake
            // radius plus 2 sideways and 4 vertically; e.g. radius 10 reaches 12 blocks each way.
            box = box.minmax(new AABB(entity.home(), entity.home()).inflate(lookAlonePad, 4, lookAlonePad));
        }
        return frustum.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(IgnatiaEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(IgnatiaEntity entity, float entityYaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float t = entity.tickCount + pt;
        Vec3 pos = entity.getPosition(pt);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 look = Vec3.directionFromRotation(0, Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot));
        int action = entity.action();
        float aAge = entity.actionAge(pt);
        int phase = entity.phase();
        // Phase 1 is fully seated. Phase 2 stands up between phaseAge 10 and 30, so 20 gives 0.5.
        // Phase 3 and later give 0.
        float seat = phase == 1 ? 1f
                : phase == 2 ? 1f - Mth.clamp((entity.phaseAge(pt) - 10f) / 20f, 0f, 1f) : 0f;

        // slam and sweep start at -1 to mean inactive, while the other weights start at 0; each
        // action sets only its own weights.
        float cast = 0, point = 0, spread = 0, slam = -1, sweep = -1, stomp = 0;
        // Outside the transformation, phase 3 or later means fully giant with no throne.
        float giant = phase >= 3 ? 1f : 0f, throne = phase >= 3 ? 0f : 1f;
        switch (action) {
            case 1 -> cast = HellMothEmpressRenderer.env(aAge, 14, 34);
            case 2 -> cast = HellMothEmpressRenderer.env(aAge, 10, 30);
            case 3 -> point = HellMothEmpressRenderer.env(aAge, 12, 52);
            case 4, 6 ->
                    spread = HellMothEmpressRenderer.env(aAge, 12, action == 6 ? 44 : 26);
            case 5 -> cast = HellMothEmpressRenderer.env(aAge, 18, 44);
            // giant rises from 0 to 1 between aAge 10 and 60 and throne fades over the first 20
            // ticks, while cast mirrors giant; e.g. aAge 35 gives giant 0.5, throne 0 and cast
            // 0.5.
            case 7 -> {
                // transformation: grows into the giant while the throne fades out
                giant = Mth.clamp((aAge - 10f) / 50f, 0, 1);
                throne = 1f - Mth.clamp(aAge / 20f, 0, 1);
                cast = 1f - giant;
            }
            // Slam progress runs from 0 to 1 over 44 ticks; sweep progress does the same over 50.
            case 8 -> slam = Mth.clamp(aAge / 44f, 0, 1);
            case 9 -> stomp = HellMothEmpressRenderer.env(aAge, 10, 30);
            case 10 -> sweep = Mth.clamp(aAge / 50f, 0, 1);
            default -> {}
        }

        NetherBossConfig cfg = NetherBossConfig.get();
        // Without a loaded config the giant scale is 2.6; configured values are kept within 1..4.
        double mult = cfg == null ? 2.6 : Mth.clamp(cfg.ignatiaGiantScale, 1.0, 4.0);
        // E.g. giant 0.5 with a scale of 2.6 gives a factor of 1.8, or 6.48 blocks; the entity's
        // own scale wins when it is larger.
        float height = HEIGHT * Math.max(entity.getScale(),
                (float) Mth.lerp(giant, 1.0, mult));
        float brightness = DeathKnightRenderer.NecroLight.of(entity, pt, packedLight);
        // Dissolve rises over 20 ticks of death, so the alpha passed below falls from 1 to 0.4.
        float dissolve = entity.deathTime > 0 ? Mth.clamp((entity.deathTime + pt) / 20f, 0f, 1f) : 0f;

        VFXHelper.Firing.IgnatiaPose poseState = new VFXHelper.Firing.IgnatiaPose(
                seat, cast, point, spread, slam, sweep, stomp, giant, throne,
                dissolve, DeathKnightRenderer.hurt(entity, pt), brightness);
        VFXHelper.Layers L = new VFXHelper.Layers();
        // The scaled height is used only in phase 3 or later once giant passes 0.5; otherwise the
        // base height is used.
        VFXHelper.Firing.ignatia(L, null, cam, Vec3.ZERO, look, t,
                phase >= 3 && giant > 0.5f ? height : HEIGHT,
                poseState, 1f - dissolve * 0.6f, entity.getId());

        // Ground telegraphs, relative to the boss.
        Vec3 aim = entity.aim().subtract(pos);
        // The geyser telegraph shows only during the first 26 ticks of the slam.
        if (action == 8 && aAge < 26) {
            VFXHelper.Firing.lavaGeyser(L, null, cam, aim, 3.4f,
                    aAge / 26f * 26, 26, 50f, 0, entity.getId());
        }
        if (action == 10 && aAge < 30) {
            // The sweep mark shows over the first 30 ticks, with progress aAge/30 and a size of
            // 13.5.
            VFXHelper.Firing.ignatiaSweepMark(L, null, cam, Vec3.ZERO, aim,
                    13.5f, aAge / 30f);
        }
        // The lava lake around the home from phase 3 on.
        if (entity.hasHome() && phase >= 3) {
            float level = entity.lakeLevel(pt);
            // The lake is placed relative to the boss. Its last weight reaches 1 once the lake
            // level reaches 0.3; e.g. a level of 0.15 gives 0.5.
            VFXHelper.Firing.lavaLake(L, null, cam, entity.home().subtract(pos),
                    (float) entity.lakeRadius(), level, t,
                    Mth.clamp(level / 0.3f, 0, 1), entity.getId());
        }

        L.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, pt, pose, buffers, packedLight);
    }
}
