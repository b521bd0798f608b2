package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.labyrinth.PyrrhaxisEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Draws Pyrrhaxis as a forge wyrm with {@link VFXHelper.Firing}: the body follows the entity's spine, the jaw and breath
 *  are animated per action, with a fire breath attack, hurt flash, dissolving death and a wake where the head breaks
 *  through the ground. */
public class PyrrhaxisRenderer extends EntityRenderer<PyrrhaxisEntity> {

    public PyrrhaxisRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The visible body is the effect mesh, not the bounding box, so no box-sized shadow is
        // drawn.
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(PyrrhaxisEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // the long body and breath reach far past the bounding box, so cull against an enlarged box
        return entity.shouldRender(camX, camY, camZ)
            && frustum.isVisible(entity.getBoundingBox().inflate(24.299999999999997));
    }

    @Override
    public ResourceLocation getTextureLocation(PyrrhaxisEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(PyrrhaxisEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        int a = entity.action();
        float age = entity.actionAge(partialTicks);
        float ticks = entity.tickCount + partialTicks;
        Vec3 pos = entity.getPosition(partialTicks);
        Vec3 eye = this.entityRenderDispatcher.camera.getPosition();
        Vec3 cam = eye.subtract(pos);
        long seed = entity.getId();
        // Body scale. The same value goes to forgeWyrm and forgeWyrmMouth, so the breath starts at
        // the drawn mouth.
        double s = 0.85;

        // the spine is in world space; shift it to be relative to the entity
        Vec3[] world = entity.spine(partialTicks);
        Vec3[] spine = new Vec3[world.length];
        // The world-space array is kept as well, for the block lookup in wake.
        for (int i = 0; i < spine.length; i++) spine[i] = world[i].subtract(pos);
        float lookYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        Vec3 aim = Vec3.directionFromRotation(entity.aimPitch(), lookYaw);

        // Uses raw last-tick displacement: 0.35 blocks per tick gives 0.5, and 0.7 or more gives
        // 1.
        float speed = (float) Mth.clamp(new Vec3(entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo)
            .length() / 0.7, 0.0, 1.0);
        // The idle jaw sways between 0.05 and 0.15.
        float jaw = 0.10F + 0.05F * Mth.sin(ticks * 0.07F);
        float breath = 0.0F;
        switch (a) {
            case 1 -> { // mostly shut -> fluttering open -> snap shut
                // shut is 36. The jaw is 0.2 before tick 18, flutters between 0.2 and 1.0 until
                // 36, then closes fully by 44.
                float charge = 18.0F, shut = charge + 10.0F + 8.0F;
                jaw = age < charge ? 0.20F
                    : age < shut ? 0.60F + 0.40F * Mth.sin(age * 0.9F)
                    : 1.0F - easeProgress((age - shut) / 8.0F);
            }
            case 2 -> { // opens into the breath, held open while it fires, then closes
                // fire is 68. The jaw opens over ticks 22 to 32, and breath follows the jaw while
                // opening.
                float charge = 32.0F, fire = charge + 36.0F;
                if (age >= 22.0F && age < charge) {
                    jaw = easeProgress((age - 22.0F) / 10.0F);
                    breath = jaw;
                } else if (age >= charge && age < fire) {
                    jaw = 1.0F;
                    breath = 1.0F;
                } else if (age >= fire) {
                    jaw = 1.0F - easeProgress((age - fire) / 8.0F);
                    breath = 0.5F * jaw;
                }
            }
            // The jaw rises from 0.3 to 0.8 over 8 ticks, then falls back to 0.3 between ticks 20
            // and 30.
            case 3 -> jaw = 0.30F + 0.50F * easeProgress(age / 8.0F)
                * (1.0F - easeProgress((age - 20.0F) / 10.0F));
            case 4 -> { // partly open -> wide open -> closes
                float clear = 16.0F, scan = 16.0F;
                // The jaw is 0.3 until tick 16, fully open until 32, and closed by 38.
                jaw = age < clear ? 0.30F : age < clear + scan ? 1.0F : 1.0F - easeProgress((age - clear - scan) / 6.0F);
            }
            case 5 -> { // opens with a glow, then closes again
                // The closing term reduces to age - 40: the jaw opens over ticks 16 to 26 and
                // closes over 40 to 50. Math.max keeps the idle sway as a floor.
                float k = easeProgress((age - 16.0F) / 10.0F) * (1.0F - easeProgress((age - 50.0F + 10.0F) / 10.0F));
                jaw = Math.max(jaw, k);
                breath = 0.6F * k;
            }
            default -> { }
        }
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
            ? Mth.clamp((entity.hurtTime - partialTicks) / entity.hurtDuration, 0.0F, 1.0F) : 0.0F;
        float alpha = 1.0F, dissolve = 0.0F;
        if (entity.deathTime > 0) { // fade out and dissolve over 40 ticks, jaw held open
            float t = Mth.clamp((entity.deathTime + partialTicks) / 40.0F, 0.0F, 1.0F);
            // Alpha stays 1 for the first 20 ticks, then eases to 0 at tick 40.
            alpha = 1.0F - VFXHelper.MathHelper.smoothstep(0.5F, 1.0F, t);
            dissolve = t;
            jaw = Math.max(jaw, 0.6F);
        }
        float heat = entity.heated() ? 1.0F : 0.0F;
        VFXHelper.Firing.WyrmPose pose = new VFXHelper.Firing.WyrmPose(
            jaw, breath, speed, (float) entity.travel(partialTicks),
            entity.bank(partialTicks), heat, hurt, DeathKnightRenderer.NecroLight.of(entity, partialTicks, packedLight), dissolve);

        VFXHelper.Layers delta = new VFXHelper.Layers();
        VFXHelper.Firing.forgeWyrm(delta, null, cam, spine, aim, ticks, s, pose, alpha, seed);
        if (a == 2) {
            // This must match charge in case 2 so the breath starts exactly as the jaw locks open.
            float charge = 32.0F;
            if (age >= charge) { // the fire breath from the mouth
                float scale = (float) (9.0 * (entity.heated() ? 1.2 : 1.0)); // a bit larger while heated
                Vec3 throat = VFXHelper.Firing.forgeWyrmMouth(spine[0], aim, s);
                // The breath age starts at 0 when firing begins. The 36 matches the length of the
                // fire window in case 2.
                VFXHelper.Firing.redDemonBreath(delta, null, cam, throat, aim, age - charge, 36.0F, scale, 22.0F, seed);
            }
        }
        // wake where the head breaks through the ground, weaker the deeper the head is
        Vec3 head = wake(entity.level(), world[0]);
        // No wake is drawn while dying.
        if (head != null && entity.deathTime <= 0) {
            // Example: a surface 1.8 above the head gives 1 - (1.2 / 2.4) = 0.5. At 0.6 or less
            // the strength is 1, and at 3.0 or more it is 0.
            float strength = 1.0F - (float) Mth.clamp((head.y - world[0].y - 0.60) / 2.4, 0.0, 1.0);
            VFXHelper.Firing.forgeWyrmWake(delta, null, cam, head.subtract(pos), ticks, strength, heat, seed);
        }
        delta.emit(buffer, poseStack.last().pose());
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** The surface point above the head when the head is inside a solid block, searching up to three blocks up; null otherwise. */
    private static Vec3 wake(Level level, Vec3 head) {
        BlockPos p = BlockPos.containing(head);
        // A head in a block with no collision shape gives no wake.
        if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return null;
        for (int up = 1; up <= 3; up++) {
            BlockPos above = p.above();
            if (level.getBlockState(above).getCollisionShape(level, above).isEmpty())
                return new Vec3(head.x, above.getY() + 0.01, head.z);
            p = above;
        }
        // If all three blocks above are solid, there is no wake.
        return null;
    }

    private static float easeProgress(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return c * c * (3.0f - 2.0f * c);
    }
}
