/*
 * Builds the player's wing cosmetics each frame from the packed style that WingClientState holds
 * for the wearer. Clan 1 draws goddess wings, clan 2 fairy wings and clan 3 demon wings, head
 * marks, markings, dress and shadow limbs. Geometry is collected into VFXHelper.Layers buckets and
 * then emitted under the matching player model part's pose through emitIn. Each push on the pose
 * stack is matched by a pop, so no part's transform reaches the next. Players wrapped by a
 * Basquias keep their style but lose the wings, the heart shatter, body markings, head swirl and
 * shadow legs.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.TrillionDarkClient;
import com.github.ixrotro.trnightmare.client.screen.CosmeticScreen;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;

/**
 * The wing cosmetics layer: paints the wings, the demon clan head, markings,
 * shadow limbs and dress, and the heart shatter. Each group is emitted in the
 * pose of the model part it belongs to.
 */
public class WingCosmeticLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public WingCosmeticLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible players get no cosmetics at all, including the head and limb effects below.
        if (player.isInvisible()) {
            return;
        }

        boolean animate = !BasquiasEntity.wrapped(player);
        // Wrapped players show no wings, but still keep their cosmetic style.
        WingClientState.Wings wings = animate ? WingClientState.of(player) : null;
        // The style is read even for wrapped players, so clan, markings and palette still resolve
        // when wings is null; with no state the packed style falls back to 0.
        WingClientState.Wings style = WingClientState.of(player);
        int packed = style == null ? 0 : style.packed();

        int clan = WingCosmetics.clanOf(packed);
        // Non-demon clans and missing state use the first demon darkness palette, which the charge
        // swirl and heart shatter still draw with.
        int[] darkness = style != null && clan == 3
                ? style.darkness() : VFXHelper.Colors.DEMON_DARKNESS[0];
        // Body and demonWings are separate buckets because demon wings need the extra placement
        // transform below, while every other body effect uses the plain body pose.
        VFXHelper.Layers body = new VFXHelper.Layers();
        VFXHelper.Layers demonWings = new VFXHelper.Layers();

        if (wings != null) {
            // A preview pose from the cosmetic screen overrides the live state:
            // 2 shows the wings fully spread, other preview poses show them folded.
            int preview = CosmeticScreen.previewPose(player);
            float present = preview == 2
                    ? 1.0F : wings.present(partialTick);
            float spread = preview >= 0
                    ? (preview == 2 ? 1.0F : 0.0F)
                    : wings.spread(partialTick);

            // Wings that have almost faded out are skipped entirely rather than drawn
            // near-transparent.
            if (present > 0.01F) {
                switch (clan) {
                    case 1: {
                        // The wearer's colour index is mapped to a feather palette, falling back
                        // to the goddess table's entries through featherPalette.
                        int[] feathers = VFXHelper.Colors.resolve(wings.color(),
                                VFXHelper.Colors.GODDESS_FEATHERS,
                                VFXHelper.Colors::featherPalette);
                        // One motion feeds both the back and the hip wings.
                        VFXHelper.Firing.GoddessWingMotion motion =
                                preview >= 0
                                        ? VFXHelper.Firing.GoddessWingMotion.fromSpread(spread, ageInTicks)
                                        : WingMotionState.goddess(player, partialTick, ageInTicks,
                                        limbSwing, limbSwingAmount, spread);
                        // Goddess wings go into the body bucket, so they follow the body pose with
                        // no placement offsets.
                        VFXHelper.Firing.goddessWings(body, null, ageInTicks,
                                WingCosmetics.styleOf(packed), motion, present,
                                WingCosmetics.glowOf(packed), feathers, player.getId());
                        int hip = WingCosmetics.hipOf(packed);
                        if (hip > 0) {
                            // The hip setting is 1-based with 0 meaning none, so hip 2 selects hip
                            // wing style 1.
                            VFXHelper.Firing.goddessHipWings(body, null, ageInTicks, hip - 1,
                                    motion, present, WingCosmetics.glowOf(packed), feathers);
                        }
                        break;
                    }
                    case 2: {
                        // Accent 8 passes a null accent palette to the fairy wings, so they draw
                        // without an accent colour.
                        int accent = wings.accent();
                        VFXHelper.Firing.fairyWings(body, null, ageInTicks,
                                WingCosmetics.styleOf(packed), spread, present,
                                VFXHelper.Colors.resolve(wings.color(), VFXHelper.Colors.FAIRY_MEMBRANES,
                                        VFXHelper.Colors::membranePalette),
                                accent == 8 ? null
                                        : VFXHelper.Colors.resolve(accent, VFXHelper.Colors.FAIRY_MEMBRANES,
                                        VFXHelper.Colors::membranePalette),
                                WingCosmetics.glowOf(packed));
                        break;
                    }
                    case 3: {
                        // Style 6 is the feathered demon style; every other style takes the demon
                        // clan wing path.
                        if (WingCosmetics.styleOf(packed) == 6) {
                            VFXHelper.Firing.GoddessWingMotion motion =
                                    preview >= 0
                                            ? VFXHelper.Firing.GoddessWingMotion.fromSpread(spread, ageInTicks)
                                            : WingMotionState.goddess(player, partialTick, ageInTicks,
                                            limbSwing, limbSwingAmount, spread);
                            // The feathered demon style uses the goddess wings
                            // in the clan's darkness palette, without hip wings.
                            VFXHelper.Firing.goddessWings(demonWings, null, ageInTicks,
                                    0, motion, present,
                                    WingCosmetics.glowOf(packed),
                                    VFXHelper.Colors.featherPalette(darkness[1]),
                                    player.getId());
                        } else {
                            // The style is wrapped into the demon style table, so for example
                            // style 7 over a table of 6 becomes style 1.
                            VFXHelper.Firing.demonClanWings(demonWings, null, ageInTicks,
                                    WingCosmetics.styleOf(packed) % WingCosmetics.DEMON_STYLES.length,
                                    spread, present, WingCosmetics.glowOf(packed), darkness);
                        }
                        break;
                    }
                }
            }
        }

        float shatter = WingClientState.shatterAge(player, partialTick);
        // A negative shatter age means no shatter is running; wrapped players never show it.
        if (shatter >= 0 && animate) {
            VFXHelper.Firing.demonHeartShatter(body, null, shatter, darkness, player.getId());
        }

        // Demon markings show when enabled, forced by the cosmetic screen, or while charging.
        boolean demon = clan == 3;
        boolean charging = TrillionDarkClient.charging(player);
        boolean marks = demon
                && (WingCosmetics.marksShownOf(packed) || CosmeticScreen.forceMarks(player)
                        || charging);
        boolean glow = WingCosmetics.glowOf(packed);
        int markings = WingCosmetics.markingsOf(packed);

        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        PlayerModel<AbstractClientPlayer> model = getParentModel();

        // Bust rigs are built for every demon wearer because both the markings wrap and the dress
        // wrap read them.
        BustRig.Bust[] busts = demon
                ? BustRig.busts(player, model, partialTick, ageInTicks) : null;

        if (marks && animate) {
            VFXHelper.Firing.demonClanMarkings(body, null, ageInTicks, 0, markings,
                    slim, glow, darkness);
            // Bust wraps are added only from markings level 2 upward and only when the bust rig
            // returned a list.
            if (markings >= 2 && busts != null) {
                for (BustRig.Bust b : busts) {
                    VFXHelper.Firing.bustMarkWrap(body, null, ageInTicks, b.front(),
                            b.x0(), b.x1(), b.top(), b.bottom(), glow, darkness);
                }
            }
        }

        // Flushes goddess wings, fairy wings, the heart shatter and body markings together under
        // the body pose.
        emitIn(poseStack, buffers, model.body, body);

        // Demon wings are placed on the body by the wearer's placement offsets and tilt.
        if (wings != null && demon) {
            poseStack.pushPose();
            model.body.translateAndRotate(poseStack);
            // Offsets are in model pixels, sixteen to a block. The wings pivot about the placement
            // point plus (3, 2.5) pixels, then shift back by that base, so zero placement and zero
            // tilt leave the wings exactly at the body origin.
            poseStack.translate(0, (WingCosmetics.wingPlacementY(wings.extra()) + 3.0F) / 16.0F,
                    (WingCosmetics.wingPlacementZ(wings.extra()) + 2.5F) / 16.0F);
            poseStack.mulPose(Axis.XP.rotationDegrees(
                    WingCosmetics.wingPlacementTilt(wings.extra())));
            poseStack.translate(0, -3.0F / 16.0F, -2.5F / 16.0F);
            demonWings.emit(buffers, poseStack.last().pose());
            poseStack.popPose();
        }

        // Non-demon wearers stop here, so head marks, arm markings, dress and shadow limbs are
        // demon-only.
        if (!demon) {
            if (charging && animate) {
                // Non-demon wearers only get the charge swirl on the head.
                VFXHelper.Layers swirl = new VFXHelper.Layers();
                // Mark 6 and the trailing flags draw only the charge swirl over the head with the
                // default darkness palette.
                VFXHelper.Firing.demonClanHead(swirl, null, ageInTicks, 6,
                        false, 0, 0, true, true, darkness);
                emitIn(poseStack, buffers, model.head, swirl);
            }
            return;
        }
        VFXHelper.Layers head = new VFXHelper.Layers();
        // Head marks and horns are always drawn for demons; marks tells the head whether the
        // markings are showing.
        VFXHelper.Firing.demonClanHead(head, null, ageInTicks, WingCosmetics.markOf(packed), WingCosmetics.leftSideOf(packed),
                markings, WingCosmetics.hornsOf(packed), glow, marks, darkness,
                // The wearer's saved mark scale, offset and height.
                WingCosmetics.markScaleOf(style.extra()), WingCosmetics.markOffsetOf(style.extra()),
                WingCosmetics.markHeightOf(style.extra()));
        emitIn(poseStack, buffers, model.head, head);
        // Arm markings, dress and shadow limbs all require the markings to be shown, so hidden
        // markings also hide the dress and shadow limbs.
        if (!marks) {
            return;
        }

        // Arm markings: part 1 is the right arm, part 2 the left.
        for (int part = 1; part <= 2; part++) {
            VFXHelper.Layers arm = new VFXHelper.Layers();
            VFXHelper.Firing.demonClanMarkings(arm, null, ageInTicks, part, markings, slim, glow, darkness);
            emitIn(poseStack, buffers, part == 1 ? model.rightArm : model.leftArm, arm);
        }

        int arms = WingCosmetics.shadowArmsOf(packed);
        int legs = WingCosmetics.shadowLegsOf(packed);
        boolean claw = WingCosmetics.shadowClawOf(packed);
        boolean veins = WingCosmetics.shadowVeinsOf(packed);

        // The dress covers the body and both legs; its style is clamped to the dress table.
        ModelPart[] limbs = {model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        int[] parts = {1, 2, 3, 4};
        // Wrapped players have no wings state and so get dress 0, which draws no dress; a saved
        // value past the table is clamped to its last entry.
        int dress = wings != null
                ? Math.min(WingCosmetics.DEMON_DRESSES.length - 1, WingCosmetics.dressOf(wings.extra())) : 0;
        if (dress > 0) {
            VFXHelper.Layers torso = new VFXHelper.Layers();
            // Part 0 is the torso piece; the legs below use parts 3 and 4 from the parts table.
            VFXHelper.Firing.demonShadowDress(torso, null, ageInTicks, 0, dress,
                    limbSwingAmount, glow, darkness);
            emitIn(poseStack, buffers, model.body, torso);
            if (busts != null) {
                VFXHelper.Layers wrap = new VFXHelper.Layers();
                for (BustRig.Bust b : busts) {
                    VFXHelper.Firing.bustDressWrap(wrap, null, ageInTicks, dress,
                            b.front(), b.under(), b.upper(), b.sideLow(), b.sideHigh(),
                            b.x0(), b.x1(), b.top(), b.bottom(), b.depth(), glow, darkness);
                }
                emitIn(poseStack, buffers, model.body, wrap);
            }
            // Starting at index 2 picks only the right and left legs out of the limbs table.
            for (int i = 2; i < limbs.length; i++) {
                VFXHelper.Layers leg = new VFXHelper.Layers();
                VFXHelper.Firing.demonShadowDress(leg, null, ageInTicks, parts[i], dress,
                        limbSwingAmount, glow, darkness);
                emitIn(poseStack, buffers, limbs[i], leg);
            }
        }

        // Shadow limbs: bit 0 of the arm/leg mask selects the right side, bit 1 the left.
        // Wrapped players only show shadow arms.
        boolean fullLegs = WingCosmetics.shadowFullLegsOf(packed);
        for (int i = 0; i < limbs.length; i++) {
            // Indices 0 and 1 read the arm mask and 2 and 3 the leg mask; i % 2 picks the bit. For
            // example arms 2 (binary 10) skips the right arm and draws the left, and legs 3 draws
            // both legs.
            int chosen = i < 2 ? arms : legs;
            // Wrapped players pass only for the arm indices, so their shadow legs are dropped.
            if ((chosen >> (i % 2) & 1) != 0 && (animate || i < 2)) {
                VFXHelper.Layers shadow = new VFXHelper.Layers();
                VFXHelper.Firing.demonShadowLimb(shadow, null, ageInTicks, parts[i],
                        i < 2 ? claw : fullLegs, veins, slim, glow, darkness);
                emitIn(poseStack, buffers, limbs[i], shadow);
            }
        }
    }

    /** Emits the layers in the given model part's pose. */
    private static void emitIn(PoseStack poseStack, MultiBufferSource buffers, ModelPart part, VFXHelper.Layers layers) {
        // Pushing first keeps the part's translate and rotate from leaking into later parts; the
        // pop restores the caller's pose.
        poseStack.pushPose();
        part.translateAndRotate(poseStack);
        layers.emit(buffers, poseStack.last().pose());
        poseStack.popPose();
    }
}
