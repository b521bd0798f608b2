/*
 * Renders the Grayroad in one of two ways, chosen by the entity's mimicking flag. As a mimic it
 * draws a translucent vanilla player model wearing a looked-up skin. Otherwise it draws a
 * procedural body posed from eased envelopes of the synced action and action age, plus nest
 * branches while spread. In both cases per-action effects (whips, curses, bursts, shifts), a
 * tether to a punished entity and a death burst are collected into one VFXHelper.Layers. All
 * positions are relative to the interpolated entity position, and the layers are emitted once
 * after renderMimic has restored the pose stack.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.GrayroadConfig;
import com.github.ixrotro.trnightmare.entity.demon.GrayroadEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * The Grayroad geometry is procedural — the renderer decodes synced state and
 * hands the form a pose. A mimicking Grayroad is instead drawn as a translucent
 * player model wearing the mimicked player's skin ({@link #renderMimic}).
 */
public class GrayroadRenderer extends EntityRenderer<GrayroadEntity> {

    /** Segments per nest branch. */
    private static final int BRANCH_SAMPLES = 10;

    /**
     * Both player models are baked once and shared by every Grayroad; renderMimic picks one from
     * the skin's model type and resets its flags each frame.
     */
    private final PlayerModel<GrayroadEntity> wide;
    private final PlayerModel<GrayroadEntity> slim;

    public GrayroadRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.2f;
        this.wide = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    /** The stored bounds only cover the body; the cull box is widened to the
     *  nest branches, curse range and pacifism radius while those are shown. */
    @Override
    public boolean shouldRender(GrayroadEntity entity, Frustum culling, double x, double y, double z) {
        if (!entity.shouldRender(x, y, z)) return false;
        GrayroadConfig cfg = GrayroadConfig.get();
        double reach = 12d;
        if (entity.nested() || entity.action() == 4) {
            // The nest box uses the larger of the two nest reaches plus 4; with nestReach 8 and
            // nestLashReach 10, for example, it grows by 14 instead of the default 12.
            reach = Math.max(reach, Math.max(cfg.nestReach, cfg.nestLashReach) + 4d);
        }
        if (entity.action() == 2) reach = Math.max(reach, cfg.curseRange + 3d);
        // The partial tick is fixed at 0 here, so the check uses the last synced punish age
        // against the same 40-tick window the tether uses.
        if (entity.punishAge(0f) < 40f) reach = Math.max(reach, cfg.pacifismRadius + 4d);
        return culling.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(GrayroadEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /** A mimicking Grayroad always shows its name tag. */
    @Override
    protected boolean shouldShowName(GrayroadEntity entity) {
        return entity.mimicking() || super.shouldShowName(entity);
    }

    @Override
    public void render(GrayroadEntity entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        GrayroadConfig cfg = GrayroadConfig.get();
        float time = entity.tickCount + partialTicks;
        Vec3 centre = entity.getPosition(partialTicks);
        Vec3 toCamera = this.entityRenderDispatcher.camera.getPosition().subtract(centre);
        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        int action = entity.action();
        float actionAge = entity.actionAge(partialTicks);

        // Hit flash, fading over the hurt duration.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partialTicks) / entity.hurtDuration, 0f, 1f) : 0f;

        float influence = brightness(entity, partialTicks, packedLight);
        // Staged dissolution: the forms thin as deathTime runs.
        float alpha = 1f;
        float deathProgress = 0f;
        if (entity.deathTime > 0) {
            // Linear over 20 ticks, and alpha is its complement, so at deathProgress 0.25 the
            // forms draw at 0.75.
            deathProgress = Mth.clamp((entity.deathTime + partialTicks) / 20f, 0f, 1f);
            alpha = 1f - deathProgress;
        }
        // The entity id is fixed for the entity's life, so the seed stays the same from frame to
        // frame.
        long seed = entity.getId();

        boolean mimic = entity.mimicking();
        // A mimic casts a player-sized shadow.
        this.shadowRadius = mimic ? 0.5f : 1.2f;

        float bodyScale = 5f;
        Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
        // core is the body anchor 3.4 above the origin that the curse, burst and tether effects
        // start from.
        Vec3 core = new Vec3(0, 3.4, 0);
        VFXHelper.Layers out = new VFXHelper.Layers();

        if (mimic) {
            // The avatar fades in while shifting into a mimic and out while recalled.
            float show = action == 6 ? Mth.clamp((actionAge - 12f) / 8f, 0f, 1f)
                    : action == 8 ? 1f - Mth.clamp(actionAge / 6f, 0f, 1f) : 1f;
            renderMimic(entity, partialTicks, time, pose, buffer, packedLight, show * alpha);
            VFXHelper.Firing.grayroadSeep(out, null, toCamera, Vec3.ZERO, entity.getBbHeight(), time,
                    0.6f * alpha, seed);
        } else {
            float lift = 0f;
            if (action == 6) {
                // Action 6 raises the lift over 12 ticks; action 8 holds it at 1 until age 6, then
                // lowers it to 0 by age 22.
                lift = ease(actionAge / 12f);
            } else if (action == 8) {
                lift = 1f - ease((actionAge - 6f) / 16f);
            }
            float fangSpread = spread(entity, action, actionAge);
            VFXHelper.Firing.GrayroadPose form = new VFXHelper.Firing.GrayroadPose(
                    lean(action, actionAge), 0.03f * Mth.sin(time * 0.021f), gape(action, actionAge),
                    fangSpread, brood(action, actionAge), lift, hurt, influence, deathProgress);
            VFXHelper.Firing.grayroad(out, null, toCamera, Vec3.ZERO, forward,
                    time, bodyScale, form, alpha, seed);

            // Nest branches, one per egg.
            if (fangSpread > 0.01f) {
                // At least one branch is drawn even if nestEggs is zero or negative.
                int branches = Math.max(1, cfg.nestEggs);
                // While nested the branches follow the stored nest yaw, so they stay put as the
                // body turns.
                float weaveYaw = entity.nested() ? entity.nestYaw() : bodyYaw;
                Vec3[][] paths = new Vec3[branches][BRANCH_SAMPLES + 1];
                for (int i = 0; i < branches; i++) {
                    for (int j = 0; j <= BRANCH_SAMPLES; j++) {
                        // j / 10 runs from 0 to 1 inclusive, so each branch has 11 points, with
                        // both ends included.
                        paths[i][j] = GrayroadEntity.branchPoint(i, branches, weaveYaw, cfg.nestReach, j / (double) BRANCH_SAMPLES);
                    }
                }
                VFXHelper.Firing.grayroadBranches(out, null, toCamera, paths, fangSpread,
                        time, bodyScale, influence, alpha, seed);
            }
        }

        switch (action) {
            case 1 -> {
                for (int i = 0; i < 4; i++) {
                    // Up to four marks are tried, and unset or unloaded marks are skipped; whips
                    // aim at 0.6 of the mark's height.
                    Vec3 hook = markAt(entity, i, partialTicks, centre, 0.6);
                    if (hook == null) continue;
                    Vec3 from = whipRoot(entity, cfg, hook, core, bodyScale);
                    VFXHelper.Firing.grayroadWhip(out, null, toCamera, from, hook, actionAge,
                            9f, 20f, time, bodyScale, influence, alpha, i);
                }
            }
            case 2 -> {
                for (int i = 0; i < 4; i++) {
                    Vec3 at = markAt(entity, i, partialTicks, centre, 1.0);
                    if (at == null) continue;
                    Vec3 flat = new Vec3(at.x, 0, at.z);
                    // The curse leaves 1.45 from the core toward the target horizontally; a target
                    // straight above or below the core falls back to the forward direction.
                    Vec3 from = core.add(flat.lengthSqr() < 0.0001 ? forward : flat.normalize().scale(1.45))
                            .add(0, 0.3, 0);
                    VFXHelper.Firing.grayroadCurse(out, null, toCamera, from, at,
                            actionAge - 6f, 22f, time, influence, seed * 31L + i);
                }
            }
            // The burst sits 1.4 in front of the core and 0.6 below it, with its age offset by 18
            // ticks.
            case 3 -> VFXHelper.Firing.grayroadBurst(out, null, toCamera,
                    core.add(forward.scale(1.4)).add(0, -0.6, 0), actionAge - 18f, 14f, 1.6f, seed);
            case 4 -> VFXHelper.Firing.grayroadBurst(out, null, toCamera, core,
                    actionAge - 16f, 20f, 3f, seed);
            case 6 -> VFXHelper.Firing.grayroadShift(out, null, toCamera, Vec3.ZERO,
                    actionAge / 20f, time, seed);
            case 8 -> {
                // The shift runs with the same progress as action 6, reversed.
                VFXHelper.Firing.grayroadShift(out, null, toCamera, Vec3.ZERO,
                        1f - actionAge / 20f, time, seed);
                VFXHelper.Firing.grayroadBurst(out, null, toCamera, new Vec3(0, 1, 0),
                        actionAge - 6f, 16f, (float) cfg.revealRadius, seed);
            }
            default -> { }
        }

        // Pacifism tether to whoever the Grayroad is punishing.
        float punishAge = entity.punishAge(partialTicks);
        // Drawn only while the punish age is in [0, 40); the tether ends at 0.6 of the target's
        // height, relative to the centre.
        if (punishAge >= 0f && punishAge < 40f) {
            Entity target = entity.level().getEntity(entity.punished());
            if (target != null) {
                Vec3 p = target.getPosition(partialTicks)
                        .add(0, target.getBbHeight() * 0.6, 0).subtract(centre);
                VFXHelper.Firing.grayroadPacifism(out, null, toCamera, p,
                        mimic ? new Vec3(0, 1, 0) : core, punishAge,
                        40f, seed);
            }
        }

        if (deathProgress > 0f) {
            VFXHelper.Firing.grayroadBurst(out, null, toCamera, core,
                    entity.deathTime + partialTicks, 24f, 3.5f, seed);
        }

        // emit runs after renderMimic has popped its transforms, so the effects use the
        // untransformed entity pose. super.render then draws the name tag.
        out.emit(buffer, pose.last().pose());
        super.render(entity, yaw, partialTicks, pose, buffer, packedLight);
    }

    /**
     * Draws the mimic as a vanilla player model wearing the mimicked player's
     * skin, through a translucent entity render type.
     */
    private void renderMimic(GrayroadEntity entity, float partialTicks, float time,
                             PoseStack pose, MultiBufferSource buffer, int packedLight, float alpha) {
        // Near-zero alpha skips the model draw entirely.
        if (alpha <= 0.01f) return;

        // Without a mimicked UUID the entity's own UUID picks the skin.
        UUID target = entity.mimicked().orElse(entity.getUUID());
        PlayerSkin skin = skinFor(target);
        PlayerModel<GrayroadEntity> model = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;

        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
        float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        float limbSwing = entity.walkAnimation.position(partialTicks);
        float limbAmount = Math.min(1f, entity.walkAnimation.speed(partialTicks));

        pose.pushPose();
        // The vanilla player model has y pointing down and its feet at 1.5. The flip, the 0.9375
        // scale and the -1.501 translate stand the model upright with its feet at the entity
        // origin. The order matters, since the translate is applied in the flipped, scaled space.
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        // Vanilla living-entity transform: flip, player scale, then drop to the feet.
        pose.scale(-1f, -1f, 1f);
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        pose.translate(0f, -1.501f, 0f);

        // These fields are overwritten every frame because the same model object is reused for
        // every Grayroad.
        model.attackTime = entity.getAttackAnim(partialTicks);
        model.riding = false;
        model.young = false;
        model.crouching = false;
        // prepareMobModel runs before setupAnim, the same order vanilla living-entity rendering
        // uses.
        model.prepareMobModel(entity, limbSwing, limbAmount, partialTicks);
        model.setupAnim(entity, limbSwing, limbAmount, time, headYaw, pitch);

        // Alpha 0.5 gives 127; the clamp keeps out-of-range alphas within a byte.
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        int color = FastColor.ARGB32.color(a, 255, 255, 255);
        model.renderToBuffer(pose,
                buffer.getBuffer(RenderType.entityTranslucent(skin.texture())),
                packedLight, LivingEntityRenderer.getOverlayCoords(entity, 0f), color);
        // Popping here keeps the mimic transforms out of the pose used to emit the effect layers.
        pose.popPose();
    }

    private static PlayerSkin skinFor(UUID id) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // There is no connection off-server, and no player info for a UUID that is not listed.
        // Either case falls back to the default skin for that UUID.
        PlayerInfo info = conn == null ? null : conn.getPlayerInfo(id);
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    /** A mark's point at {@code heightFrac} of its height, relative to {@code centre};
     *  null when the mark is unset or its entity is not loaded. */
    private static Vec3 markAt(GrayroadEntity entity, int i, float partialTicks, Vec3 centre, double heightFrac) {
        int id = entity.mark(i);
        // A mark id of 0 means the slot is unset.
        if (id == 0) return null;
        Entity quarry = entity.level().getEntity(id);
        if (quarry == null) return null;
        Vec3 p = quarry.getPosition(partialTicks).add(0, quarry.getBbHeight() * heightFrac, 0);
        return p.subtract(centre);
    }

    /** Where a whip leaves from: the nearest nest branch when nested, otherwise
     *  a point on the body facing the target. */
    private static Vec3 whipRoot(GrayroadEntity entity, GrayroadConfig cfg, Vec3 hook, Vec3 core, float bodyScale) {
        if (entity.nested()) {
            // The best distance starts at Double.MAX_VALUE, so the first branch point replaces the
            // core fallback. A tie keeps the earlier branch.
            int branches = Math.max(1, cfg.nestEggs);
            Vec3 best = core;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < branches; i++) {
                Vec3 p = GrayroadEntity.branchPoint(i, branches, entity.nestYaw(), cfg.nestReach, 0.55);
                double d = p.distanceToSqr(hook);
                if (d < bestDist) {
                    bestDist = d;
                    best = p;
                }
            }
            return best;
        }
        Vec3 flat = new Vec3(hook.x, 0, hook.z);
        Vec3 dir = flat.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : flat.normalize();
        // At body scale 5 the root is 1.2 out toward the hook and at height 3.4 - 0.9 = 2.5. A
        // hook straight above or below falls back to +Z.
        return core.add(dir.scale(1.2 * bodyScale / 5.0)).add(0, -0.9, 0);
    }

    /** Eased mouth-gape envelope per attack (0..1). */
    private static float gape(int action, float age) {
        // Each gape is an eased rise times an eased fall. For case 1 the rise runs from age 5 to 8
        // and the fall from age 11 to 17, so the gape holds at 0.4 between 8 and 11. For case 8
        // the gape stays 1 until age 12 and closes by age 22.
        return switch (action) {
            case 1 -> 0.4f * ease((age - 9f + 4f) / 3f)
                    * (1f - ease((age - 9f - 2f) / 6f));
            case 2 -> ease((age - 6f + 4f) / 4f)
                    * (1f - ease((age - 28f - 2f) / 8f));
            case 3 -> ease((age - 18f + 6f) / 5f)
                    * (1f - ease((age - 18f - 4f) / 8f));
            case 4 -> ease(age / 6f)
                    * (1f - ease((age - 26f) / 10f));
            case 8 -> 1f - ease((age - 6f - 6f) / 10f);
            default -> 0f;
        };
    }

    /** Brood envelope: swells in, then releases. */
    private static float brood(int action, float age) {
        if (action == 3) {
            // Action 3 swells to 1 at age 18 and releases by 24; action 4 peaks at 16 and releases
            // by 26. Both branches give 1 at the peak, so there is no jump.
            return age < 18f
                    ? ease(age / 18f)
                    : 1f - ease((age - 18f) / 6f);
        }
        if (action == 4) {
            return age < 16f
                    ? ease(age / 16f)
                    : 1f - ease((age - 16f) / 10f);
        }
        return 0f;
    }

    /** Nest spread: opens while nesting, folds back when leaving the nest. */
    private static float spread(GrayroadEntity entity, int action, float age) {
        if (action == 4) {
            // Action 4 keeps the nest closed until age 16, then opens it by 36; action 5 folds it
            // over 20 ticks.
            return age < 16f
                    ? 0f : ease((age - 16f) / 20f);
        }
        if (action == 5) {
            return 1f - ease(age / 20f);
        }
        return entity.nested() ? 1f : 0f;
    }

    /** Attack lean for the whip strike. */
    private static float lean(int action, float age) {
        if (action == 1) {
            // The three terms settle to -0.12 + 0.30 - 0.18 = 0 once age passes 19, so the lean
            // returns to upright.
            return -0.12f * ease(age / 6f)                        // wind-up rears back
                    + 0.30f * ease((age - 9f + 3f) / 3f)          // the strike dips in
                    - 0.18f * ease((age - 9f - 2f) / 8f);         // and settles
        }
        return 0f;
    }

    /** Light influence from block or darkened sky light, never below 0.42. */
    private static float brightness(GrayroadEntity entity, float partialTicks, int packedLight) {
        if (entity.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight)) * level.getSkyDarken(partialTicks);
            // Full light gives 1.0 and darkness gives 0.42. Sky light is scaled by the level's
            // sky-darken factor for this partial tick, and levels that are not client levels use
            // 1.
            return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }

    private static float ease(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // Clamped smoothstep 3t² − 2t³: ease(0.5) = 0.5 and ease(0.25) ≈ 0.156, with flat ends at
        // 0 and 1.
        return t * t * (3f - 2f * t);
    }
}
