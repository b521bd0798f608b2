/*
 * Draws a player's active race cosmetics over the player model. Each part is placed in the space
 * of the model bone it is attached to, chest parts can be pushed out to follow the bust, and parts
 * with a "wrap" parameter are grown or lifted clear of worn armor before a bust shell is drawn
 * over the chest. Parts are queued into one of two VFXHelper.Layers batches, outlined or flat, and
 * both batches are emitted only after every cosmetic has been queued. How far armor sticks out is
 * measured by pads, pad and reach against the SKIN table, and wrap applies that clearance.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.client.render.ArmoryArmorLayer;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Race cosmetics - skin parts and the bust shell, one generic layer
 * driven by CosmeticDef data.
 */
public class RaceCosmeticLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public RaceCosmeticLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float bob, float yaw, float pitch) {
        // Invisible players and players with no active cosmetics draw nothing and skip all the
        // bone and bust setup below.
        if (player.isInvisible()) return;
        List<RaceCosmeticsClient.Active> actives = RaceCosmeticsClient.active(player.getId());
        if (actives.isEmpty()) return;
        CosmeticPartRenderer.Context ctx =
            RaceCosmeticsClient.context(player, partialTick, limbSwing, limbSwingAmount, packedLight);
        PlayerModel<AbstractClientPlayer> model = this.getParentModel();
        // Indices 0 to 5 of bones match part bone numbers; index 6 of spaces, used for any part
        // bone of 6 or more, gets the pose with no bone transform applied.
        ModelPart[] bones = { model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg };
        // Each entry caches the pose with its bone transform applied, filled on first use and
        // shared by every cosmetic drawn this frame.
        Matrix4f[] spaces = new Matrix4f[7];
        VFXHelper.Layers layers = new VFXHelper.Layers();
        BustRig.Bust[] busts = BustRig.busts(player, model, partialTick, bob);
        VFXHelper.Layers flat = new VFXHelper.Layers();       // non-outlined parts
        flat.outlines = false;
        boolean wrapped = BasquiasEntity.wrapped(player);
        // Filled lazily, only when some part carries a wrap parameter.
        float[] pads = null;
        for (RaceCosmeticsClient.Active active : actives) {
            if (active.def().form()) continue;
            VFXHelper.Layers target = active.outline() ? layers : flat;
            // gelBoxes is set per cosmetic and cleared after it, because both target batches are
            // shared across all cosmetics.
            target.gelBoxes = RaceCosmeticsClient.gel(active.def());
            for (CosmeticDef.PartDef part : active.def().parts()) {
                // Bone numbers above 6 are clamped to 6, so they land in the cached root space
                // instead of indexing past the arrays.
                int bone = Math.min(part.bone(), 6);
                // wrapped: only head/arms are drawn
                if (wrapped && bone != 0 && bone != 2 && bone != 3) continue;
                // pushPose/popPose leaves the caller's pose unchanged; only a copy of the
                // transformed matrix is kept.
                if (spaces[bone] == null) {
                    pose.pushPose();
                    if (bone < bones.length) bones[bone].translateAndRotate(pose);
                    spaces[bone] = new Matrix4f(pose.last().pose());
                    pose.popPose();
                }
                Matrix4f space = spaces[bone];
                // Body parts follow the bust only when the race has no bust shell or the part is
                // narrow; the push is in pixels, so a push of 2 moves the part 2/16 = 0.125 units
                // along z.
                if (bone == 1 && busts != null && (active.def().bust().isEmpty() || ArmoryArmorLayer.narrow(part))) {
                    float zp = BustRig.push(busts, part);
                    if (zp != 0f) space = new Matrix4f(space).translate(0f, 0f, zp / 16f);
                }
                String wrap = part.params().get("wrap");
                // pads has only six entries, so wrap applies to bones 0 to 5; the replaced part is
                // local to this iteration and the definition keeps the original.
                if (wrap != null && bone < 6) {
                    if (pads == null) pads = pads(player);
                    part = wrap(part, wrap, pads[bone], ctx.slim());
                }
                space = CosmeticPartRenderer.adjust(space, active.def(), bone, active.adjust());
                CosmeticPartRenderer.render(target, space, active.def(), active.values(), part, ctx);
            }
            // The bust shell: the race's `bust` color layered over the chest,
            // skipped when worn chest armor is shown
            if (busts != null && !wrapped && !active.def().bust().isEmpty()
                    && (!(player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ArmorItem)
                        || RaceCosmeticsClient.hidesChestArmor(player))) {
                // The body space may not be cached yet if no body part was drawn.
                if (spaces[1] == null) {
                    pose.pushPose();
                    model.body.translateAndRotate(pose);
                    spaces[1] = new Matrix4f(pose.last().pose());
                    pose.popPose();
                }
                int rgb = CosmeticPartRenderer.color(active.def().bust(), active.def(), active.values());
                for (BustRig.Bust bust : busts) ArmoryArmorLayer.shell(target, spaces[1], bust, rgb, ctx.bright());
            }
            target.gelBoxes = false;
        }
        // Both batches are emitted with the pose as it stands after the loop, outlined parts
        // first.
        layers.emit(buffers, pose.last().pose());
        flat.emit(buffers, pose.last().pose());
    }

    /**
     * Each bone's vanilla skin-box extents (px) as min x,y,z then max x,y,z,
     * used for wrap sizing.
     */
    private static final float[][] SKIN = {
        { -4,-8,-4, 4,0, 4 }, { -4,0,-2, 4,12, 2 },                       // head, body
        { -3,-2,-2, 1,10, 2 }, { -1,-2,-2, 3,10, 2 },                     // arms (right, left)
        { -2,0,-2, 2,12, 2 }, { -2,0,-2, 2,12, 2 }                        // legs
    };

    /**
     * How far each bone's worn gear reaches past the vanilla skin box (px),
     * taking the deepest of the slots covering that bone.
     */
    private static float[] pads(AbstractClientPlayer player) {
        // Leg armor counts toward the body and leg bones at half the nominal pad, and the deeper
        // of the covering slots wins; the arms take only the chest slot.
        float[] pads = new float[6];
        pads[0] = pad(player, EquipmentSlot.HEAD, 0, 1.0f);
        pads[1] = Math.max(pad(player, EquipmentSlot.CHEST, 1, 1.0f),
                        pad(player, EquipmentSlot.LEGS, 1, 0.5f));
        pads[2] = pad(player, EquipmentSlot.CHEST, 2, 1.0f);
        pads[3] = pad(player, EquipmentSlot.CHEST, 3, 1.0f);
        pads[4] = Math.max(pad(player, EquipmentSlot.FEET, 4, 1.0f),
                        pad(player, EquipmentSlot.LEGS, 4, 0.5f));
        pads[5] = Math.max(pad(player, EquipmentSlot.FEET, 5, 1.0f),
                        pad(player, EquipmentSlot.LEGS, 5, 0.5f));
        return pads;
    }

    private static float pad(AbstractClientPlayer player, EquipmentSlot slot, int bone, float nominal) {
        ItemStack stack = player.getItemBySlot(slot);
        // An empty slot, or a chest piece the player hides, adds no pad.
        if (stack.isEmpty() || (slot == EquipmentSlot.CHEST && RaceCosmeticsClient.hidesChestArmor(player))) return 0f;
        // Items without an armor model use the nominal vanilla pad; items with
        // one use the deepest reach of its parts, clamped to 4px.
        CosmeticDef armorModel = ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (armorModel == null) return nominal;
        float max = 0f;
        for (CosmeticDef.PartDef part : armorModel.parts())
            max = Math.max(max, reach(part, bone, 0f, 0f, 0f));
        // For example, a helmet part reaching 5px past the head box is clamped to 4.
        return Mth.clamp(max, 0f, 4f);
    }

    /** Deepest poke-out of this part's boxes past the bone's skin box. */
    private static float reach(CosmeticDef.PartDef part, int bone, float px, float py, float pz) {
        // Offsets accumulate down the child chain, so each child is measured at its parent's
        // origin plus its own offset.
        float ox = px + part.offset()[0], oy = py + part.offset()[1], oz = pz + part.offset()[2];
        float max = 0f;
        if (Math.min(part.bone(), 5) == bone && part.from() != null && part.to() != null) {
            float[] skin = SKIN[bone];
            float[] origin = { ox, oy, oz };
            // On each axis, the overhang below the skin minimum and beyond the skin maximum are
            // both taken. For example, a head part with from x -5 gives -4 - (-5) = 1 and to x 4.5
            // gives 0.5, so its reach is 1, while a box lying inside the skin gives 0.
            for (int i = 0; i < 3; i++) {
                max = Math.max(max, skin[i] - (part.from()[i] + origin[i]));
                max = Math.max(max, (part.to()[i] + origin[i]) - skin[i + 3]);
            }
        }
        // A child on another bone adds nothing itself, but its own children are still walked.
        for (CosmeticDef.PartDef child : part.children()) max = Math.max(max, reach(child, bone, ox, oy, oz));
        return max;
    }

    /**
     * Copy of a skin part moved clear of the bone's worn-gear pad (px):
     * "drip" mode lifts the part +Y; any other mode grows the box on every
     * axis, with per-limb corrections.
     */
    private static CosmeticDef.PartDef wrap(CosmeticDef.PartDef part, String param, float pad, boolean slim) {
        // Parts with no box, or bones with no gear pad, are returned as the same object.
        if (pad <= 0f || part.from() == null || part.to() == null) return part;
        // Small pads are scaled and larger ones reduced by a fixed margin: pad 0.5 gives 0.35, pad
        // 1 gives 0.7, and pad 4 gives 3.7.
        float eps = pad <= 1.0f ? pad * 0.7f : pad - 0.3f;
        // The arrays are cloned so the shared definition's arrays stay unchanged.
        float[] from = part.from().clone(), to = part.to().clone();
        float[] off = part.offset().clone();
        if ("drip".equals(param)) {
            off[1] += eps;
        } else {
            for (int i = 0; i < 3; i++) { from[i] -= eps; to[i] += eps; }
            // Slim arms grow an extra 0.5px, on min x for the right arm and max x for the left.
            // Each leg keeps its original x edge on one side (max for bone 4, min for bone 5), so
            // only the other side grows.
            switch (part.bone()) {
                case 2 -> from[0] -= slim ? 0.5f : 0f;
                case 3 -> to[0]   += slim ? 0.5f : 0f;
                case 4 -> to[0]    = part.to()[0];
                case 5 -> from[0]  = part.from()[0];
                default -> { }
            }
        }
        // Every other field is passed through from the source part unchanged.
        return new CosmeticDef.PartDef(part.bone(), from, to, part.pivot(), part.rotation(),
            part.scale(), part.scaleOption(), part.color(), part.alpha(), part.glow(),
            part.outline(), part.only(), part.when(), part.anim(), part.preset(),
            part.params(), part.children(), part.mask(), off, part.physics());
    }
}
