package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.TakeOverClient;
import com.github.ixrotro.trnightmare.client.render.ArmoryArmorLayer;
import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticColor;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;

import org.joml.Matrix4f;

/**
 * Skin + VFX for a Take Over player: draws the stylized skin ({@link TakeOverSkins}), the
 * runtime feature-kit parts mounted on the player's model bones, and the eyes. The look
 * comes from {@link TakeOverLookState}.
 */
public class TakeOverLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final int DEMON_HORN = 0x2A1E30;
    private static final int IVORY_HORN = 0xD8C8A4;

    public TakeOverLayer(RenderLayerParent<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible()) return; // stealth wins over every overlay
        TakeOverLookState.View view = TakeOverLookState.view(player);
        if (view == null) return;
        // The runtime fit-in animation cross-fades the overlay in; the Customize preview
        // shows the restyled look immediately.
        float presence = view.preview() ? 1.0F : TakeOverClient.fade(player, partialTick);
        // A near-zero fade draws nothing at all, not even the skin.
        if (presence <= 0.01F) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        TakeOverSkins.render(poseStack, buffers, packedLight, model, slim, view, presence);

        // All overlay geometry (kit parts, eyes) collects into one set of layers emitted at the end.
        CosmeticDef kit = TakeOverKit.get();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        CosmeticPartRenderer.Context ctx = RaceCosmeticsClient.context(player, partialTick,
                limbSwing, limbSwingAmount, packedLight);
        // Bone indices: 0 head, 1 body, 2 right arm, 3 left arm, 4 right leg, 5 left leg;
        // anything 6+ uses the model's root pose. Computed lazily per bone.
        ModelPart[] bones = {model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg};
        // Six bone slots plus index 6 for the root pose, filled by space() on first use.
        Matrix4f[] spaces = new Matrix4f[7];
        // Bust geometry pushes narrow body-mounted parts out over the chest.
        BustRig.Bust[] busts = BustRig.busts(player, model, partialTick, ageInTicks);
        // Kit parts appear only past the midpoint of the fade, while skin and eyes follow it from
        // the start.
        if (kit != null && presence > 0.5F) {
            int[] values = values(kit, view);
            for (CosmeticDef.PartDef part : kit.parts()) {
                // Any bone index above 5 is clamped to 6, the root-pose slot.
                int bone = Math.min(part.bone(), bones.length);
                Matrix4f space = space(poseStack, bones, spaces, bone);
                // Only narrow parts on the body bone are pushed outward by the busts.
                if (bone == 1 && busts != null && ArmoryArmorLayer.narrow(part)) {
                    float push = BustRig.push(busts, part);
                    // The push is in model pixels. Dividing by 16 converts it to pose units, so a
                    // push of 2 moves the part 0.125 along z.
                    if (push != 0.0F) space = new Matrix4f(space).translate(0, 0, push / 16.0F);
                }
                CosmeticPartRenderer.render(layers, space, kit, values, part, ctx);
            }
            // A full outfit draws a shell over each bust, skipped when real chest armour
            // is equipped.
            boolean suit = view.get(10) == 2
                    && (view.satan() || view.get(9) != 0);
            if (busts != null && suit && !kit.bust().isEmpty()
                    && !(player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ArmorItem)) {
                int rgb = CosmeticPartRenderer.color(kit.bust(), kit, values);
                Matrix4f body = space(poseStack, bones, spaces, 1);
                for (BustRig.Bust bust : busts) ArmoryArmorLayer.shell(layers, body, bust, rgb, ctx.bright());
            }
        }
        // A hidden eye stat emits nothing; the fit-in preview still shows at least one eye so
        // the selected colour and expression are visible.
        int eyes = view.get(8);
        if (eyes > 0 || view.fitting()) {
            // A zero eye stat during the fit-in preview still draws one eye.
            VFXHelper.Firing.takeOverEyes(layers, space(poseStack, bones, spaces, 0),
                    view.face(), Math.max(1, eyes), view.eye());
        }
        // Everything collected above is emitted once, against the unmodified current pose.
        layers.emit(buffers, poseStack.last().pose());
    }

    /** The parent bone's pose space, computed once per bone per frame. */
    private static Matrix4f space(PoseStack poseStack, ModelPart[] bones, Matrix4f[] spaces, int bone) {
        // Pushing and popping leaves the caller's pose stack as it was. Only the captured copy
        // keeps the bone transform.
        if (spaces[bone] == null) {
            poseStack.pushPose();
            // Index 6 has no bone, so it captures the current pose as the root space.
            if (bone < bones.length) bones[bone].translateAndRotate(poseStack);
            spaces[bone] = new Matrix4f(poseStack.last().pose());
            poseStack.popPose();
        }
        return spaces[bone];
    }

    /**
     * Feature-kit option values for one Take Over look: feature options follow the synced
     * stats, colour options follow the look's resolved colours, and everything else keeps
     * the kit defaults.
     */
    public static int[] values(CosmeticDef kit, TakeOverLookState.View view) {
        int[] values = kit.defaults();
        int family = view.get(2);
        // Family 20 takes the demon colours even without the Satan tier.
        boolean demon = view.satan() || family == 20;
        set(kit, values, "ears", view.get(3));
        set(kit, values, "horns", view.get(4));
        set(kit, values, "tail", view.get(5));
        set(kit, values, "wings", view.get(6));
        set(kit, values, "claws", view.get(7));
        set(kit, values, "demon", view.satan() ? 1 : 0);
        int main = view.primary();
        int second = view.secondary();
        int accent = view.accent();
        // Demon looks keep the fixed demon horn; two families shade the horn from the
        // secondary colour, the rest use ivory.
        int horn = demon ? DEMON_HORN : family == 19
                || family == 15 ? VFXHelper.Colors.shade(second, -0.2f) : IVORY_HORN;
        int membrane = demon ? VFXHelper.Colors.lerpRgb(0.35f, second, accent)
                : family == 11 ? VFXHelper.Colors.lerpRgb(0.7f, accent, 0xE8F4FF)
                : family == 9 ? main
                : VFXHelper.Colors.shade(second, 0.1f);
        color(kit, values, "main", main);
        color(kit, values, "second", second);
        color(kit, values, "accent", accent);
        color(kit, values, "horn", horn);
        color(kit, values, "membrane", membrane);
        color(kit, values, "eye", view.eye());
        return values;
    }

    private static void set(CosmeticDef kit, int[] values, String id, int value) {
        int index = kit.optionIndex(id);
        // Options the kit does not define are skipped, so a kit may omit any of these ids.
        if (index >= 0 && index < values.length)
            values[index] = Math.floorMod(value, kit.options().get(index).choices().size());
    }

    private static void color(CosmeticDef kit, int[] values, String id, int rgb) {
        int index = kit.optionIndex(id);
        // Colour options store the value from CosmeticColor.of, not the raw RGB.
        if (index >= 0 && index < values.length) values[index] = CosmeticColor.of(rgb);
    }
}
