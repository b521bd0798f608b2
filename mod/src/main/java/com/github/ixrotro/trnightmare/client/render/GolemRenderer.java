package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renderer for every construct: draws the breed's leg, body, head and arm models (a
 * weapon-carrying breed holds its main-hand item as the real item), scaled and posed from
 * the entity's synced state, then layers the shared construct effects over it.
 * A split construct draws nothing here.
 */
public class GolemRenderer extends EntityRenderer<AbstractConstructEntity> {
    /**
     * Converts the model's pixel units to blocks (1/16), e.g. a 14 px hip sits 0.875 blocks up.
     */
    private static final float PX = 0.0625f;

    /**
     * Per-breed anatomy in block-pixel units (model-local, feet at the origin): where each
     * part pivots, the arm length, the depth of the chest in front of the core, the core
     * glow color and whether the breed holds a weapon.
     */
    public record Layout(String prefix, float hip, float hipX, float shoulder, float shoulderX,
                         float neck, float arm, float chest, int coreRgb, boolean weapon) {}

    public static final Layout STONE = new Layout("golem_stone", 14, 4.5f, 32, 13, 34, 26, 6, 0xFFB050, false);
    public static final Layout MAGISTEEL = new Layout("golem_magisteel", 15, 5, 34, 14.5f, 37, 25, 6.5f, 0x6CE6FF, true);
    public static final Layout CRYSTAL = new Layout("golem_crystal", 13, 4, 29, 11, 31, 22, 5, 0xE8F4FF, false);
    public static final Layout SIEGE = new Layout("golem_siege", 16, 6.5f, 38, 18, 40, 33, 8.5f, 0xC080FF, false);
    public static final Layout SENTINEL = new Layout("golem_sentinel", 16, 4, 33, 12.5f, 36, 23, 5.5f, 0x7FE0FF, false);
    public static final Layout EARTH = new Layout("golem_earth", 7, 2.5f, 16, 8, 17, 13, 3.5f, 0xE8C060, false);

    private final Layout layout;
    private final ItemInHandRenderer hands;

    public GolemRenderer(EntityRendererProvider.Context ctx, Layout layout) {
        super(ctx);
        this.layout = layout;
        this.hands = ctx.getItemInHandRenderer();
        // Shadow sized per breed: smallest for the earth golem, widest for the siege golem.
        this.shadowRadius = layout == EARTH ? 0.45f : layout == SIEGE ? 1.1f : 0.8f;
    }

    @Override
    public boolean shouldRender(AbstractConstructEntity g, Frustum frustum, double x, double y, double z) {
        // Culls against a box grown by 1.5 blocks, so arms, a held weapon and effects reaching
        // past the hitbox are not clipped when the entity itself is just off screen.
        return frustum.isVisible(g.getBoundingBox().inflate(1.5));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractConstructEntity g) {
        // The parts are block-atlas models, so the atlas is the texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(AbstractConstructEntity g, float entityYaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (g.isSplit()) return; // a split construct is not drawn
        Layout lay = layout;
        float ticks = g.tickCount + pt;
        long seed = g.getId();

        boolean dormant = g.isDormant();
        float bodyYaw = Mth.rotLerp(pt, g.yBodyRotO, g.yBodyRot);
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(pt, g.yHeadRotO, g.yHeadRot) - bodyYaw);
        float headPitch = Mth.lerp(pt, g.xRotO, g.getXRot());
        float swing = g.walkAnimation.position(pt);
        float amount = Math.min(1f, g.walkAnimation.speed(pt));
        float attack = g.attackProgress(pt);
        int assembleLeft = g.assembleTicks();
        // Counts up from 0 while assembleTicks counts down from 40, e.g. 30 left at pt 0.5 gives
        // 10.5; -1 means not assembling.
        float assemble = assembleLeft > 0 ? (40 - assembleLeft + pt) : -1f;
        // Eases 0 to 1 over the assembly, so the scale below grows from 0.6 to full size.
        float rise = assemble >= 0 ? VFXHelper.MathHelper.easeOutCubic(Mth.clamp(assemble / 40f, 0, 1)) : 1f;

        // Dormant or stalled constructs darken and freeze their stride and head; overcharge
        // tints the body toward the core color.
        int rgb = g.bodyRgb();
        boolean stalled = g.isStalled();
        if (dormant || stalled) {
            rgb = VFXHelper.Colors.shade(rgb, -0.3f);
            amount = 0;
            headYaw = 0;
            headPitch = stalled ? 18 : 30;
        }
        // The tint fraction oscillates between 0.10 and 0.26 toward the breed's core color.
        if (g.isOvercharged()) rgb = VFXHelper.Colors.lerpRgb(0.18f + 0.08f * Mth.sin(ticks * 0.5f), rgb, lay.coreRgb());

        // Walk cycle using the same stride frequency vanilla humanoid limbs use; zero when not
        // moving.
        float move = Mth.cos(swing * 0.6662f) * amount;
        float breathe = dormant ? 0f : Mth.sin(ticks * 0.06f) * 0.35f;
        float lunge = 0;
        if (attack >= 0) {
            // The power curve front-loads the strike: lunge peaks at 150 when attack is about
            // 0.315, not at 0.5. A negative attack means no attack is playing.
            float p = (float) Math.pow(attack, 0.6);
            lunge = 150f * Mth.sin(p * (float) Math.PI);
        }
        // During an attack the walk arm swing drops to 30% so the lift reads clearly.
        float lowTorso = attack >= 0 ? 0.3f : 1f;
        float s = 0.6f + 0.4f * rise;

        pose.pushPose();
        // Turns the model to face the body yaw; every part below is drawn in this rotated, scaled
        // frame.
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        pose.scale(s, s, s);

        // Legs swing on their hip pivots.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // side is -1 for the left part and +1 for the right, which mirrors the offset and
            // makes the legs swing in opposite phase.
            pose.translate(side * lay.hipX * PX, lay.hip * PX, 0);
            pose.mulPose(Axis.XP.rotationDegrees(side * move * 38));
            NationBlockRenderer.drawModel(lay.prefix + "_leg", 0, ItemStack.EMPTY, rgb, pose, buffers, light, ticks, seed);
            pose.popPose();
        }

        // Body + head on the torso pivot: breathing bob and walk sway in the body, the
        // attack tilts it forward.
        pose.pushPose();
        // From here on the origin is the hip, so the neck and shoulder offsets below subtract hip.
        pose.translate(0, (lay.hip + breathe) * PX, 0);
        pose.mulPose(Axis.YP.rotationDegrees(move * 5));
        // Dormant leans a fixed 8 degrees; an attack leans up to 9 (150 * 0.06).
        pose.mulPose(Axis.XP.rotationDegrees(dormant ? 8 : lunge * 0.06f));
        NationBlockRenderer.drawModel(lay.prefix + "_body", 0, ItemStack.EMPTY, rgb, pose, buffers, light, ticks, seed);

        pose.pushPose();
        pose.translate(0, (lay.neck - lay.hip) * PX, 0);
        pose.mulPose(Axis.YP.rotationDegrees(-headYaw));
        pose.mulPose(Axis.XP.rotationDegrees(-headPitch));
        NationBlockRenderer.drawModel(lay.prefix + "_head", 0, ItemStack.EMPTY, rgb, pose, buffers, light, ticks, seed);
        pose.popPose();

        // Arms: opposite swing when walking, a slow sway when idle, lifted for the attack
        // (mostly on the weapon side when armed). Weapon breeds hold their main-hand item.
        ItemStack weapon = lay.weapon ? g.getMainHandItem() : ItemStack.EMPTY;
        for (int side = -1; side <= 1; side += 2) {
            boolean right = side > 0;
            float lift = lunge;
            if (!weapon.isEmpty()) lift = right ? lunge * 1.1f : lunge * 0.35f;
            // The -side term swings each arm opposite to its leg. When armed the right arm lifts
            // up to 165 degrees and the left only to 52.5.
            float armPitch = dormant ? 6 : (-side * move * 32 * lowTorso + lift);
            pose.pushPose();
            pose.translate(side * lay.shoulderX * PX, (lay.shoulder - lay.hip) * PX, 0);
            pose.mulPose(Axis.XP.rotationDegrees(armPitch));
            pose.mulPose(Axis.ZP.rotationDegrees(side * (dormant ? 2 : 4 + 2 * Mth.sin(ticks * 0.05f))));
            NationBlockRenderer.drawModel(lay.prefix + "_arm", 0, ItemStack.EMPTY, rgb, pose, buffers, light, ticks, seed);
            if (right && !weapon.isEmpty()) {
                pose.pushPose();
                // Only MAGISTEEL sets weapon; its 25 px arm puts the fist 12 px below the
                // shoulder.
                pose.translate(0, -(lay.arm - 13) * PX, 0); // down the arm to the fist
                pose.mulPose(Axis.ZP.rotationDegrees(180));
                pose.mulPose(Axis.XP.rotationDegrees(-90)); // third-person blade pointing forward
                pose.mulPose(Axis.YP.rotationDegrees(180));
                pose.translate(1 * PX, 2 * PX, -10 * PX);   // palm seats on the grip
                pose.scale(1.4f, 1.4f, 1.4f);
                hands.renderItem(g, weapon, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffers, light);
                pose.popPose();
            }
            pose.popPose();
        }
        pose.popPose();
        // Both pushes are now popped, so the effect pass gets the unrotated, unscaled entity frame
        // and applies the body yaw itself.
        pose.popPose(); // exit the yaw/scale frame

        renderEffects(g, pt, ticks, pose, buffers, bodyYaw, assemble, rgb, seed);
        super.render(g, entityYaw, pt, pose, buffers, light);
    }

    private void renderEffects(AbstractConstructEntity g, float pt, float ticks, PoseStack pose,
                               MultiBufferSource buffers, float bodyYaw, float assemble, int rgb, long seed) {
        Layout lay = layout;
        int coreRgb = g.isAwakened() ? 0xFFD870 : g.tier().rgb();
        float sincePulse = g.sincePulse(pt);
        // The flash plays for whichever happened more recently, a command or waking up.
        float sinceCommand = Math.min(g.sinceCommand(pt), g.sinceWake(pt));
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Status readout only for the construct under the crosshair within 24 blocks (squared
        // distance compare).
        boolean inspect = mc.crosshairPickEntity == g
                && mc.player != null && mc.player.distanceToSqr(g) < 24 * 24;

        boolean anyEffect = assemble >= 0 || g.isDormant() || sincePulse < 24 || sinceCommand < 14
                || inspect || hasConstructEffects(g, pt);
        if (!anyEffect) return; // idle constructs skip the effect pass

        // Core point in front of the chest, rotated by the body yaw.
        float rad = bodyYaw * Mth.DEG_TO_RAD;
        // Forward direction from the yaw: yaw 0 faces +Z, 90 faces -X.
        Vec3 to = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        // Core sits 55% of the way from hip to shoulder, pushed chest-depth forward; for STONE
        // that is 23.9 px up and 6 px out.
        Vec3 chest = to.scale(lay.chest * PX).add(0, (lay.hip + (lay.shoulder - lay.hip) * 0.55f) * PX, 0);
        // Camera position relative to the interpolated entity position, matching the entity-local
        // frame the effects are built in.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(g.getPosition(pt));
        Matrix4f m = new Matrix4f(pose.last().pose());
        VFXHelper.Layers l = new VFXHelper.Layers();

        if (assemble >= 0) VFXHelper.Firing.golemAssemble(l, m, cam, Vec3.ZERO,
                g.getBbHeight(), assemble, rgb, coreRgb, seed);
        if (g.isDormant()) VFXHelper.Firing.golemDormant(l, m, cam, chest, ticks, coreRgb, seed);
        if (sincePulse < 24) VFXHelper.Firing.golemCrystalPulse(l, m, cam, Vec3.ZERO, chest,
                sincePulse, (float) GolemancyConfig.get().crystalFeedRadius * 0.5f, rgb, seed + (long) (ticks - sincePulse));
        if (sinceCommand < 14) VFXHelper.Firing.golemCommandFlash(l, m, cam, chest, sinceCommand, 1f, coreRgb);
        constructEffects(g, l, m, cam, chest, g.getBbHeight(), ticks, pt, lay.coreRgb, rgb, seed);
        if (inspect) VFXHelper.Firing.golemStatus(l, m, cam,
                new Vec3(0, g.getBbHeight() + 0.55, 0), 1.3f,
                g.getHealth() / Math.max(1, g.getMaxHealth()),
                g.chargeFraction(), 1f);
        l.emit(buffers, pose.last().pose());
    }

    /** True while any construct-wide effect layer is live. */
    public static boolean hasConstructEffects(AbstractConstructEntity g, float pt) {
        // These thresholds (20 and 26) must match the ones in constructEffects, or those layers
        // are skipped while still live.
        return g.isOvercharged() || g.isStalled()
                || g.sinceOvercharge(pt) < 20
                || g.sinceRepair(pt) < 26;
    }

    /** The shared overcharge / stall / repair effect layers, drawn around the construct's core. */
    public static void constructEffects(AbstractConstructEntity g, VFXHelper.Layers l, Matrix4f m,
                                        Vec3 cam, Vec3 chest, float mid, float ticks, float pt,
                                        int glowRgb, int bodyRgb, long seed) {
        float burst = g.sinceOvercharge(pt);
        if (burst < 20)
            VFXHelper.Firing.golemOverchargeBurst(l, m, cam, Vec3.ZERO, chest, mid, burst, glowRgb, seed);
        if (g.isOvercharged())
            VFXHelper.Firing.golemOvercharge(l, m, cam, chest, mid, ticks, glowRgb,
                    Mth.clamp((g.overchargeTicks() - pt) / 30f, 0, 1), seed);
        if (g.isStalled()) VFXHelper.Firing.golemStall(l, m, cam, chest, mid, ticks, seed);
        float repair = g.sinceRepair(pt);
        if (repair < 26)
            VFXHelper.Firing.golemRebuild(l, m, cam, Vec3.ZERO, mid, repair, bodyRgb, glowRgb, seed);
    }
}
