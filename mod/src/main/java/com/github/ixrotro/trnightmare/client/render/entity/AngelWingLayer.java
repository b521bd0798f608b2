/*
 * Draws VFX wings on angel-line entities, attached to the body bone of the player model. render()
 * takes a clamped evolution level and a feather colour set picked from UUID bits, and gets a
 * smoothed opening amount from spread(), which keeps state for each entity in SPREAD. It then
 * fills a VFXHelper.Layers with the wing effects and emits it in body-bone space between push and
 * pop.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.angel.AbstractAngelLineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Angel-line wings: goddess feathers ({@link VFXHelper}) attached to the body
 * bone, spreading while the angel is airborne.
 */
public class AngelWingLayer extends RenderLayer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

    /**
     * Indices into VFXHelper.Colors.GODDESS_FEATHERS allowed for each skin line; a line not listed
     * uses the "normal" set.
     */
    private static final Map<String, int[]> FEATHERS = Map.of(
            "normal", new int[]{0, 1, 2}, "fallen", new int[]{6, 7}, "phantom", new int[]{3, 4});
    /**
     * For each entity: current spread, the last tick seen, and the tick it became airborne (-1
     * while grounded). Weak keys let an entry go once the entity is no longer referenced
     * elsewhere.
     */
    private static final Map<PlayerLikeEntity, float[]> SPREAD = new WeakHashMap<>();

    public AngelWingLayer(RenderLayerParent<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       PlayerLikeEntity entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!(entity instanceof AbstractAngelLineEntity angel) || angel.isInvisible()) {
            return;
        }
        // Level 2 and up draws glowing wings, and level 3 adds the hip pair.
        int level = Mth.clamp(angel.getCurrentEvolutionState(), 0, 3);
        int[] options = FEATHERS.getOrDefault(angel.skinLine(), FEATHERS.get("normal"));
        UUID uuid = angel.getUUID();
        long hash = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        // Bits above 40 of the UUID hash pick the colour, so with the three "normal" options the
        // index is floorMod(hash >> 40, 3).
        int[] colors = VFXHelper.Colors.GODDESS_FEATHERS[options[(int) Math.floorMod(
                hash >> 40, (long) options.length)]];

        // Wings open while airborne and close on the ground.
        float spread = spread(angel, ageInTicks);

        boolean glowing = level >= 2;
        VFXHelper.Firing.GoddessWingMotion motion = VFXHelper.Firing.GoddessWingMotion.fromSpread(spread, ageInTicks);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.goddessWings(layers, null, ageInTicks, level, motion, 1.0F, glowing, colors, angel.getId());
        // The highest evolution state adds the hip wing pair.
        if (level >= 3) {
            VFXHelper.Firing.goddessHipWings(layers, null, ageInTicks, 0, motion, 1.0F, glowing, colors);
        }
        poseStack.pushPose();
        // Applies the body bone's transform, so the wings follow the torso as the model animates.
        this.getParentModel().body.translateAndRotate(poseStack); // follow the body bone
        layers.emit(buffer, poseStack.last().pose());
        poseStack.popPose();
    }

    private static float spread(AbstractAngelLineEntity entity, float ticks) {
        // A new entry starts open with airborne-since set 8 ticks back, past the 6-tick delay, so
        // an entity first seen in flight does not animate open; one first seen on the ground
        // starts closed.
        boolean airborne = airborne(entity);
        float[] state = SPREAD.computeIfAbsent(entity,
                e -> new float[]{airborne ? 1.0F : 0.0F, ticks, airborne ? ticks - 8.0F : -1.0F});
        if (!airborne) {
            state[2] = -1.0F;
        } else if (state[2] < 0.0F) {
            state[2] = ticks;
        }
        // Short hops under 6 ticks never set the target to open.
        float target = airborne && ticks - state[2] > 6.0F ? 1.0F : 0.0F; // open only after a short time airborne
        float delta = ticks - state[1];
        // Eases by 0.12 per elapsed tick, capped at 1. From closed with target 1, one tick gives
        // 0.12 and the next gives 0.12 + 0.88 × 0.12 = 0.2256. A negative delta clamps to 0 and
        // leaves the spread unchanged.
        state[0] += (target - state[0]) * Mth.clamp(delta * 0.12F, 0.0F, 1.0F);
        state[1] = ticks;
        return state[0];
    }

    private static boolean airborne(AbstractAngelLineEntity entity) {
        // Riding and swimming count as grounded. Otherwise the entity is airborne when the
        // 0.6-block slab just under its bounding box collides with nothing.
        if (entity.isPassenger() || entity.isInWater()) {
            return false;
        }
        AABB box = entity.getBoundingBox();
        return entity.level().noCollision(entity,
                box.move(0.0, -0.6, 0.0).setMaxY(box.minY));
    }
}
