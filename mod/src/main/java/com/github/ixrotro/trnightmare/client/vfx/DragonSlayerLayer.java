/*
 * Collects the scale-skin layers a player should wear from several per-entity client state holders
 * (bitmasks, fade values, the Dragonization effect) and hands each one, in order, to a Sink
 * callback. The static scales method can be called without a layer instance, and render passes it
 * a callback that draws each skin on the body and bust. After the skins, render draws the arcane
 * arms, then adds lightning sparks or dual-flame arcs around both arm boxes. These are collected
 * in one Layers batch and emitted once.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.ArcaneSlayerClient;
import com.github.ixrotro.trnightmare.client.event.DragonSlayerMagicClient;
import com.github.ixrotro.trnightmare.client.event.DualDragonClient;
import com.github.ixrotro.trnightmare.client.event.PoisonMagicClient;
import com.github.ixrotro.trnightmare.client.event.SteelMagicClient;
import com.github.ixrotro.trnightmare.effect.DragonizationEffect;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/** Draws the dragon scale skins over the player model, plus the lightning and dual-flame arm effects. */
public class DragonSlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Converts pixels to model units; the bone matrix is scaled by this so the ARMS boxes can stay
     * in whole pixels.
     */
    private static final float PX = 1.0f / 16.0f;
    /** Arm boxes (x, y, z, sx, sy, sz) in pixels, relative to the arm bones. */
    private static final float[][] ARMS = {{-3, -2, -2, 1, 10, 2}, {-1, -2, -2, 3, 10, 2}};

    public DragonSlayerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Emits every scale-skin layer active on the player, in draw order.
     */
    public static void scales(LivingEntity player, float partialTick, DragonScaleSkins.Sink sink) {
        int entityId = player.getId();
        // Fractional tick age, e.g. tickCount 100 with partialTick 0.25 gives 100.25; it feeds
        // every glow pulse below.
        float age = player.tickCount + partialTick;
        // a preview look replaces every live skin.
        DragonScaleSkins.Look preview = DragonScaleSkins.previewLook(player);
        if (preview != null) {
            // The early return skips every state check, so nothing else is emitted while a preview
            // is shown.
            sink.accept(preview, 1.0f, DragonScaleSkins.previewGlow(preview, age));
            return;
        }
        // Bits tested on this mask: 1 fire, 2 lightning, 0x10000 sky, 0x4000000 iron force,
        // 0x8000000 poison force; call order here is draw order, later skins over earlier.
        int slayer = DragonSlayerMagicClient.state(entityId);
        int dualM = DualDragonClient.state(entityId);
        // the flame dual skin replaces the solo fire and lightning scales.
        boolean twoForm = (dualM & 1) != 0;
        boolean fluid = (dualM & 2) != 0;
        if ((slayer & 0x10000) != 0) {
            emit(sink, VFXHelper.Firing.skyDragonScaleSkin(), 1.0f, age);
        }
        if (!twoForm && (slayer & 1) != 0) {
            emit(sink, VFXHelper.Firing.fireDragonScaleSkin(), 1.0f, age);
        }
        if (!twoForm && (slayer & 2) != 0) {
            emit(sink, VFXHelper.Firing.lightningDragonScaleSkin(), 1.0f, age);
        }
        if (twoForm) {
            emit(sink, VFXHelper.Firing.lightningFlameScaleSkin(), 1.0f, age);
        }
        if (fluid) {
            emit(sink, VFXHelper.Firing.ironShadowScaleSkin(), 1.0f, age);
        }
        if ((slayer & 0x4000000) != 0) {
            // while hardening, the skin glows with Steel's heat.
            boolean hardening = (SteelMagicClient.state(entityId) & 4) != 0;
            // The third argument bypasses DragonScaleSkins.glow: it is the Steel heat while
            // hardening, else no glow.
            sink.accept(VFXHelper.Firing.ironDragonForceScaleSkin(), 1.0f,
                    hardening ? SteelMagicClient.heat(entityId, partialTick) : 0.0f);
        }
        // At most one poison skin is emitted: the force bit wins, then the cast ramp as alpha,
        // then hearing at 75%, e.g. hearing 0.5 gives alpha 0.375.
        float poisonForce = PoisonMagicClient.castScales(entityId, partialTick);
        if ((slayer & 0x8000000) != 0) {
            emit(sink, VFXHelper.Firing.poisonDragonForceScaleSkin(), 1.0f, age);
        } else if (poisonForce > 0.01f) {
            emit(sink, VFXHelper.Firing.poisonDragonScaleSkin(), poisonForce, age);
        } else {
            float hearing = PoisonMagicClient.hearingScales(entityId, partialTick);
            if (hearing > 0.01f) {
                emit(sink, VFXHelper.Firing.poisonHearingScaleSkin(), 0.75f * hearing, age);
            }
        }
        // Values at or below 0.01 are skipped, so a fade that has nearly finished draws nothing;
        // the plating never glows.
        float plated = HeavyMetalClient.alpha(player, partialTick);
        if (plated > 0.01f) {
            sink.accept(VFXHelper.BodyPlating.heavyMetalSkin(), plated, 0.0f);
        }
        long slayerArcane = ArcaneSlayerClient.state(entityId);
        if ((slayerArcane & ArcaneSlayerFxPacket.modeBit(9)) != 0L) {
            emit(sink, VFXHelper.SlayerSchools.gravityDragonScaleSkin(), 1.0f, age);
        }
        if ((slayerArcane & ArcaneSlayerFxPacket.modeBit(10)) != 0L) {
            emit(sink, VFXHelper.SlayerSchools.woodDragonScaleSkin(), 1.0f, age);
        }
        if ((slayerArcane & ArcaneSlayerFxPacket.modeBit(32)) != 0L) {
            emit(sink, VFXHelper.SlayerSchools.arcaneDragonScaleSkin(), 1.0f, age);
        }
        MobEffectInstance dragonized = player.getEffect(NightmareMobEffects.DRAGONIZATION);
        // Dragonization only shows when no slayer, dual or arcane bit is set at all.
        if (dragonized != null && slayer == 0 && dualM == 0 && slayerArcane == 0L) {
            int amplifier = dragonized.getAmplifier();
            // The amplifier packs both stage and element; an element index past the DragonElement
            // range draws nothing.
            int stage = DragonizationEffect.stage(amplifier);
            int index = DragonizationEffect.element(amplifier);
            DragonElement[] elements = DragonElement.values();
            if (index < elements.length) {
                // Stage 0 is LIGHT, 1 PARTIAL, 2 and up HEAVY; only HEAVY draws at full alpha, the
                // others at 0.85.
                DragonScaleSkins.Coverage coverage = stage >= 2 ? DragonScaleSkins.HEAVY
                    : stage == 1 ? DragonScaleSkins.PARTIAL
                    : DragonScaleSkins.LIGHT;
                DragonScaleSkins.Look look = DragonScaleSkins.elementLook(elements[index]).withCoverage(coverage);
                emit(sink, look, stage >= 2 ? 1.0f : 0.85f, age);
            }
        }
        // Emitted last, so the markings sit over every other skin.
        float devilMarkings = ArcaneSlayerClient.devilMarkings(entityId, partialTick);
        if (devilMarkings > 0.01f) {
            emit(sink, VFXHelper.Firing.iceDevilMarkingSkin(), devilMarkings, age);
        }
    }

    /**
     * Glow comes from the look itself at the current age, for the skins that don't supply their
     * own.
     */
    private static void emit(DragonScaleSkins.Sink sink, DragonScaleSkins.Look look, float alpha, float age) {
        sink.accept(look, alpha, DragonScaleSkins.glow(look, age));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // an invisible player shows nothing.
        if (player.isInvisible()) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Slim skins have 3-pixel arms, which the arm boxes below adjust for.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // Overlay coordinates with a zero white flash, shared by every skin drawn this frame.
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0f);
        scales(player, partialTick, (look, alpha, glow) -> {
            // Each skin is drawn twice, on the body and then on the bust, with the same alpha.
            DragonScaleSkins.render(poseStack, buffer, packedLight, overlay,
                    model, player, slim, look, alpha, glow);
            DragonScaleSkins.renderBust(poseStack, buffer, packedLight, overlay,
                    model, player, slim, look, alpha, partialTick, ageInTicks);
        });
        // The arcane arms draw whether or not the spark effects below run.
        ArcaneSlayerClient.renderArms(poseStack, buffer, model, player, slim, partialTick);
        int slayerFx = DragonSlayerMagicClient.state(player.getId());
        boolean wrath = (DualDragonClient.state(player.getId()) & 1) != 0;
        // Dual wrath takes precedence: sparks only when lightning bit 2 is set and the dual bit is
        // not.
        boolean bolt = !wrath && (slayerFx & 2) != 0;
        if (!bolt && !wrath) {
            return;
        }
        float age = player.tickCount + partialTick;
        // One batch collects both arms and is emitted once at the end.
        VFXHelper.Layers fx = new VFXHelper.Layers();
        ModelPart[] arms = {model.rightArm, model.leftArm};
        for (int arm = 0; arm < arms.length; arm++) {
            // Cloned because ARMS is shared static data; editing it in place would repeat the slim
            // adjustment every frame.
            float[] box = ARMS[arm].clone();
            // Slim right arm: x -3 becomes -2; slim left arm: width 3 becomes 2, matching the
            // narrower bones.
            if (slim && arm == 0) box[0] += 1.0f; else if (slim && arm == 1) box[3] -= 1.0f;
            // Copied again before scaling, since Matrix4f.scale changes the matrix it is called
            // on.
            Matrix4f space = new Matrix4f(space(poseStack, arms[arm])).scale(PX, PX, PX);
            // Offsets by arm and entity id so arms and players don't pulse in step.
            double phase = arm * 0.37 + player.getId();
            if (bolt) {
                VFXHelper.Firing.lightningDragonScaleSparks(fx, space, box[0], box[1], box[2], box[3], box[4], box[5],
                    age, 0.8f, phase);
            } else {
                VFXHelper.Firing.dualDragonFlameArcs(fx, space, box[0], box[1], box[2], box[3], box[4], box[5],
                    age, 0.8f, phase, 0.3f);
            }
        }
        fx.emit(buffer, poseStack.last().pose());
    }

    /** The pose matrix at the bone, leaving the pose stack unchanged. */
    private static Matrix4f space(PoseStack poseStack, ModelPart bone) {
        // Push and pop return the stack to its state before the bone's transform, so the caller's
        // later draws are unaffected.
        poseStack.pushPose();
        bone.translateAndRotate(poseStack);
        // Copied because the pose matrix belongs to the stack entry that popPose discards.
        Matrix4f out = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        return out;
    }
}
