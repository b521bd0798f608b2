/*
 * Builds the Nameless Duke's pose each frame from the entity's action, action age, phase, lineage,
 * walk animation, hurt timer and death time, and hands it to VFXHelper.Firing.namelessDuke. During
 * action 1 it also draws VFXHelper.Firing.dukeSlash. Both draw calls fill one Layers object, which
 * is then emitted once with the current pose matrix. It reuses the env envelope from
 * HellMothEmpressRenderer and the hurt and NecroLight helpers from DeathKnightRenderer.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hell.NamelessDukeEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The Nameless Duke, drawn procedurally through {@link VFXHelper.Firing} (no
 *  {@code LivingEntityRenderer}, no model or texture). The pose follows the server-synced action,
 *  action age, phase and lineage; the form changes with the phase. */
public class NamelessDukeRenderer extends EntityRenderer<NamelessDukeEntity> {

    /** Base standing height in blocks, scaled by the entity's scale when drawn. */
    public static final float HEIGHT = 3.4F;

    public NamelessDukeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.9F;
    }

    @Override
    public boolean shouldRender(NamelessDukeEntity e, Frustum f, double x, double y, double z) {
        // Inflated bounds so parts drawn outside the hitbox are not culled.
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(4.0));
    }

    @Override
    public ResourceLocation getTextureLocation(NamelessDukeEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(NamelessDukeEntity e, float entityYaw, float pt, PoseStack ps,
                       MultiBufferSource buffer, int packedLight) {
        float t = e.tickCount + pt;
        // Camera position relative to the entity.
        Vec3 camPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 origin = camPos.subtract(e.getPosition(pt));
        float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        Vec3 facing = Vec3.directionFromRotation(0.0F, yaw);

        final int action = e.action();
        final float age = e.actionAge(pt);
        final int phase = e.phase();

        // ---- pose envelopes ----
        float stalk = Mth.clamp(e.walkAnimation.speed(pt) * 1.6F, 0f, 1f);
        float walkPos = e.walkAnimation.position(pt) * 0.55F;
        float raiseR = -1F;
        float raiseL = -1F;
        float lean = 0F;
        float cast = 0F, raiseA = 0F, spread = 0F;
        float slash = -1F;   // >= 0 draws the slash arc
        // Phases 0 and 1 map to form 0, phase 2 to form 1, and phase 3 or higher to form 2;
        // actions 7 and 8 below can still override this.
        int form = phase <= 1 ? 0 : phase == 2 ? 1 : 2;

        switch (action) {
            case 1 -> {
                // The right arm rises linearly over 22.4 ticks, so age 11.2 gives 0.5 and lean =
                // 0.10 * sin(0.5π) = 0.10; lean peaks mid-swing and returns to 0 at full raise.
                raiseR = Mth.clamp(age / 22.4F, 0f, 1f);
                // The left arm starts 8 ticks later, and the lower clamp of -1 keeps early values
                // negative (age 0 gives -8/22.4 ≈ -0.36), the same sign as the -1 default.
                if (phase >= 3) raiseL = Mth.clamp((age - 8F) / 22.4F, -1f, 1f);
                slash = raiseR;
                lean = 0.10F * (float) Math.sin(raiseR * Math.PI);
            }
            case 2 -> {
                // Action 2 has two stages: a raise over the first 18 ticks that holds until tick
                // 22, then cast falls from 1 to 0 over 14 ticks. For example, age 29 gives cast =
                // 1 - 7/14 = 0.5 and lean = 0.125 forward; before tick 22 the lean is backward, at
                // -0.1 * raiseA.
                raiseA = age < 22 ? Mth.clamp(age / 18F, 0f, 1f) : 0f;
                cast = age >= 22 ? 1f - Mth.clamp((age - 22) / 14F, 0f, 1f) : 0f;
                lean = age >= 22 ? 0.25F * cast : -0.1F * raiseA;
            }
            // env gives a smoothstep rise over most of the second argument, a hold, then a fall
            // ending at the third argument.
            case 3 -> raiseA = HellMothEmpressRenderer.env(age, 12F, 36F);
            case 4 -> spread = HellMothEmpressRenderer.env(age, 14F, 30F);
            case 5 -> spread = 0.6F * HellMothEmpressRenderer.env(age, 10F, 20F);
            case 6 -> cast = HellMothEmpressRenderer.env(age, 10F, 60F);
            case 7 -> {
                spread = HellMothEmpressRenderer.env(age, 10F, 50F);
                // For the first 6 ticks of action 7 the Duke is drawn in form 0; action 8 below
                // does the same with form 1 for 12 ticks. Hover and shellFade are computed after
                // the switch, so they follow the overridden form.
                if (age < 6F) form = 0;
            }
            case 8 -> {
                spread = HellMothEmpressRenderer.env(age, 16F, 50F);
                if (age < 12F) form = 1;
            }
            default -> {}
        }

        float formBlend = 0f;
        int lineage = e.lineage();
        // formBlend is non-zero only in the first 10 ticks of action 5 and reaches 1 at tick 10.
        if (action == 5 && age < 10F) formBlend = Mth.clamp(age / 10F, 0f, 1f);
        // the later forms hover with a slow bob
        float hover = form >= 1 ? 0.35F + 0.08F * Mth.sin(t * 0.07F) : 0F;

        final float hurt = DeathKnightRenderer.hurt(e, pt);
        // death dissolve over the first 20 death ticks
        float dissolve = e.deathTime > 0 ? Mth.clamp((e.deathTime + pt) / 20F, 0f, 1f) : 0f;
        // The shell layer is shown only in form 0; e.shell() is passed inverted next to it.
        float shellFade = (form == 0) ? 1f : 0f;

        VFXHelper.Firing.DukePose pose = new VFXHelper.Firing.DukePose(
            stalk, walkPos, lean, 0F,
            raiseR, raiseL, cast, raiseA, spread,
            shellFade, 1F - e.shell(),
            hover, form, lineage, formBlend, e.names(),
            dissolve, hurt, DeathKnightRenderer.NecroLight.of(e, pt, packedLight));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Height scales with the entity's scale, and alpha drops only to 0.5 at full dissolve, not
        // to 0.
        VFXHelper.Firing.namelessDuke(layers, null, origin, Vec3.ZERO, facing,
            t, HEIGHT * e.getScale(), pose, 1f - dissolve * 0.5f, e.getId());
        if (slash >= 0f) {
            VFXHelper.Firing.dukeSlash(layers, null, origin, Vec3.ZERO, facing,
                HEIGHT * e.getScale(), slash, form == 0 ? 0xE8E4F0 : VFXHelper.Firing.dukeLineage(lineage, 0f));
        }

        // Both the body and the slash go out in this one emit, so the slash must be added before
        // it.
        layers.emit(buffer, ps.last().pose());
        super.render(e, entityYaw, pt, ps, buffer, packedLight);
    }
}
