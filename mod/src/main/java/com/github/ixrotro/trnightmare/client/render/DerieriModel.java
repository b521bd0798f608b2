package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Derieri's humanoid model.
 *
 * <p>The vanilla player animation runs first; the arms are then posed for her
 * guard and for each of her actions.
 */
public class DerieriModel extends PlayerModel<DerieriEntity> {
    /** Raised guard: both arms forward, angled in front of the body. */
    private static final float GUARD_RX = -1.0F;
    private static final float GUARD_RY = -0.35F;
    private static final float GUARD_LX = -0.9F;
    private static final float GUARD_LY = 0.35F;

    /** Arm pitch at full reach. */
    private static final float REACH = (float) -Math.PI / 2;

    public DerieriModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void setupAnim(DerieriEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Recovers the partial tick from ageInTicks. The clamp keeps it within 0 to 1.
        float partial = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        int action = entity.action();
        float age = entity.actionAge(partial);

        // Guard pose while she has a target or is performing an action.
        if (entity.getTarget() != null || entity.acting()) {
            // Uses the same limbSwing frequency as the vanilla walk swing, so the guard bobs in
            // step with the legs.
            float bob = Mth.cos(limbSwing * 0.6662F) * 0.25F * limbSwingAmount;
            pose(rightArm, GUARD_RX + bob, GUARD_RY, 0.05F);
            pose(leftArm, GUARD_LX - bob, GUARD_LY, -0.05F);
        }

        switch (action) {
            case 1: {
                // A single jab with the arm chosen by the parity of the start tick.
                boolean up = ((long) (entity.level().getGameTime() - Math.floor(age)) % 2L) == 0L;
                // Goes out and back over 9 ticks: 0 at ages 0 and 9, full reach at 4.5.
                float wave = (float) Math.sin(Mth.clamp(age / 9.0F, 0.0F, 1.0F) * Math.PI);
                // Parity of the start tick: at game time 105 and age 3.4, the start is 102, which
                // is even, so the left arm jabs.
                if (up) {
                    pose(leftArm, Mth.lerp(wave, GUARD_LX, REACH), Mth.lerp(wave, GUARD_LY, -0.1F), 0.0F);
                } else {
                    pose(rightArm, Mth.lerp(wave, GUARD_RX, REACH), Mth.lerp(wave, GUARD_RY, 0.1F), 0.0F);
                }
                break;
            }
            case 2: {
                // A flurry of alternating jabs, three ticks each.
                float start = 6.0F;
                // Jabs start at age 6 and last 3 ticks each; nine of them end at age 33. At age
                // 13.5, cycle = 2.5 and n = 2, so the right arm is at full reach.
                float cycle = (age - start) / 3.0F;
                if (cycle >= 0.0F && cycle < 9.0F) {
                    int n = (int) Math.floor(cycle);
                    float jab = (float) Math.sin((cycle - n) * Math.PI);
                    if (n % 2 == 0) {
                        pose(rightArm, Mth.lerp(jab, GUARD_RX, REACH), Mth.lerp(jab, GUARD_RY, 0.1F), 0.0F);
                    } else {
                        pose(leftArm, Mth.lerp(jab, GUARD_LX, REACH), Mth.lerp(jab, GUARD_LY, -0.1F), 0.0F);
                    }
                }
                break;
            }
            case 3: {
                // The left arm winds back, sweeps across, then returns.
                float t = Mth.clamp(age / 24.0F, 0.0F, 1.0F);
                // A 24-tick swipe: wind-up until 0.45, sweep until 0.62, then return.
                // DerieriOutfitLayer.stretch uses the same timing, so change both together.
                float rx;
                float ry;
                if (t < 0.45F) {
                    rx = -1.45F;
                    ry = Mth.lerp(ease(t / 0.45F), 0.35F, -1.4F);
                } else if (t < 0.62F) {
                    rx = -1.45F;
                    ry = Mth.lerp(ease((t - 0.45F) / 0.17F), -1.4F, 1.1F);
                } else {
                    rx = -1.45F;
                    ry = Mth.lerp(ease((t - 0.62F) / 0.38F), 1.1F, 0.35F);
                }
                pose(leftArm, rx, ry, 0.0F);
                break;
            }
            case 4: {
                // The right arm points ahead while the left drops back.
                float open = ease((age - 2.0F) / 3.0F);
                float close = ease((age - 11.0F) / 4.0F);
                // Opens over ages 2 to 5 and closes over 11 to 15; lift is 1 between 5 and 11.
                float lift = open * (1.0F - close);
                pose(rightArm, Mth.lerp(lift, GUARD_RX, REACH), Mth.lerp(lift, GUARD_RY, 0.05F), 0.0F);
                pose(leftArm, Mth.lerp(lift, GUARD_LX, 0.6F), GUARD_LY, Mth.lerp(lift, 0.0F, -0.3F));
                break;
            }
            case 5: {
                // Both arms rise overhead, then drive down.
                float t = Mth.clamp(age / 40.0F, 0.0F, 1.0F);
                // Over 40 ticks, the arms rise until tick 24, drive down by tick 28, then settle
                // back to -1.
                float rx;
                if (t < 0.6F) {
                    rx = Mth.lerp(ease(t / 0.6F), -1.0F, -3.0F);
                } else if (t < 0.7F) {
                    rx = Mth.lerp(ease((t - 0.6F) / 0.1F), -3.0F, -0.7F);
                } else {
                    rx = Mth.lerp(ease((t - 0.7F) / 0.3F), -0.7F, -1.0F);
                }
                pose(rightArm, rx, -0.2F, 0.15F);
                pose(leftArm, rx, 0.2F, -0.15F);
                break;
            }
            case 6: {
                float raise = ease(age / 10.0F);
                // Raises over the first 10 ticks and falls from tick 32 to 40. ease clamps, so k
                // is 0 outside that span.
                float fall = ease((age - 40.0F + 8.0F) / 8.0F);
                float k = raise * (1.0F - fall);
                // Both arms spread outward and the head tips back.
                pose(rightArm, Mth.lerp(k, GUARD_RX, -0.4F), -0.35F, Mth.lerp(k, 0.0F, 0.9F));
                pose(leftArm, Mth.lerp(k, GUARD_LX, -0.4F), 0.35F, Mth.lerp(k, 0.0F, -0.9F));
                // Blends from the head pitch set by super.setupAnim, so k = 0 leaves the look
                // direction unchanged.
                head.xRot = Mth.lerp(k, head.xRot, -0.4F);
                break;
            }
            default:
                break;
        }

        // Keep the outer layers on the posed limbs.
        rightSleeve.copyFrom(rightArm);
        // Runs after every action has posed the limbs; copying earlier would leave the sleeves and
        // hat on the old pose.
        leftSleeve.copyFrom(leftArm);
        this.hat.copyFrom(this.head);
    }

    private static void pose(ModelPart arm, float x, float y, float z) {
        arm.xRot = x;
        arm.yRot = y;
        arm.zRot = z;
    }

    /**
     * Smoothstep. The clamp holds inputs outside 0 to 1 at the ends, so negative ages give 0.
     */
    private static float ease(float x) {
        float k = Mth.clamp(x, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }
}
