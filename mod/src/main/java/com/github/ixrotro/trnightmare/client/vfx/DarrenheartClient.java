package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity;
import com.github.ixrotro.trnightmare.gear.DarrenheartItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Darrenheart client behaviour: turning and spinning the player's whole body
 * toward the plate's strike point during a kick, and posing the arms and legs
 * while kicking, carrying or charging the spear, or wielding the item.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DarrenheartClient {

    public static final float READY_PITCH = 0.45f;

    /** Players whose pose stack was pushed in the pre-render event. */
    private static final Set<Integer> SPUN = new HashSet<>();

    private DarrenheartClient() {}

    /** The plate that is kicking this player, in state 1 or 2. */
    @Nullable
    private static DarrenheartEntity kick(Player player) {
        DarrenheartEntity plate = DarrenheartEntity.clientPlate(player.getId());
        if (plate == null || plate.dissolving()) return null;
        int st = plate.state();
        return st == 1 || st == 2 ? plate : null;
    }

    /** Direction from the player's torso to the plate's point, or the plate's direction when they coincide. */
    public static Vec3 kickDirection(DarrenheartEntity plate, Player player, float partial) {
        // Torso point is half the bounding box up, the same pivot onRenderPre rotates around.
        Vec3 torso = player.getPosition(partial).add(0, player.getBbHeight() * 0.5, 0);
        Vec3 d = plate.point().subtract(torso);
        // Offsets under 0.01 blocks would make normalize unstable.
        return d.lengthSqr() < 1.0E-4 ? plate.dir() : d.normalize();
    }

    /**
     * Lowest priority runs this after other handlers. The push made here must be matched in
     * onRenderPost.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        DarrenheartEntity plate = kick(player);
        if (plate == null) return;

        float partial = event.getPartialTick();
        float since = plate.sinceAction(partial);
        Vec3 d = kickDirection(plate, player, partial);
        // Turns the model's down axis, toward the feet, onto the strike direction.
        Quaternionf face = new Quaternionf().rotationTo(0, -1, 0, (float) d.x, (float) d.y, (float) d.z);
        Quaternionf twist;
        if (plate.state() == 1) {
            /* feet turn toward the strike over six ticks */
            twist = new Quaternionf().slerp(face, Mth.clamp(since / 6.0F, 0.0F, 1.0F));
        } else {
            // spin around the strike direction
            float angle = since * 1.3F;
            twist = new Quaternionf().rotationAxis(angle, (float) d.x, (float) d.y, (float) d.z).mul(face);
        }

        float half = player.getBbHeight() * 0.5F;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Rotation is applied about half height, so the body spins around its torso instead of its
        // feet.
        pose.translate(0.0F, half, 0.0F);
        pose.mulPose(twist);
        pose.translate(0.0F, -half, 0.0F);
        SPUN.add(player.getId());
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // remove is true only if Pre pushed for this player.
        if (SPUN.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }

    /**
     * Darrenheart animation overrides:
     * <ul>
     *   <li>Kicking: legs straightened and slightly spread, both arms raised.</li>
     *   <li>Carrying the uncharged spear with an empty hand, or wielding the
     *       item, while not swinging: the main arm is lifted into a ready pose.</li>
     *   <li>Charging: the main arm raises the spear and the off arm reaches
     *       forward.</li>
     * </ul>
     */
    public static void pose(HumanoidModel<?> model, LivingEntity user, float age) {
        if (!(user instanceof Player player)) return;
        // The fractional part of age serves as the partial tick.
        float partial = Mth.frac(age);
        DarrenheartEntity kickPlate = kick(player);
        if (kickPlate != null) {
            // In state 1 the limbs blend in over the same six ticks as the body turn. In state 2
            // they are fully posed.
            float homing = kickPlate.state() == 1
                    ? Mth.clamp(kickPlate.sinceAction(partial) / 6.0F, 0.0F, 1.0F) : 1.0F;
            model.rightLeg.xRot = Mth.lerp(homing, model.rightLeg.xRot, 0.0F);
            model.leftLeg.xRot = Mth.lerp(homing, model.leftLeg.xRot, 0.0F);
            model.rightLeg.yRot = Mth.lerp(homing, model.rightLeg.yRot, 0.0F);
            model.leftLeg.yRot = Mth.lerp(homing, model.leftLeg.yRot, 0.0F);
            model.rightLeg.zRot = Mth.lerp(homing, model.rightLeg.zRot, 0.06F);
            model.leftLeg.zRot = Mth.lerp(homing, model.leftLeg.zRot, -0.06F);
            model.rightArm.xRot = Mth.lerp(homing, model.rightArm.xRot, -2.9F);
            model.leftArm.xRot = Mth.lerp(homing, model.leftArm.xRot, -2.9F);
            model.rightArm.zRot = Mth.lerp(homing, model.rightArm.zRot, 0.25F);
            model.leftArm.zRot = Mth.lerp(homing, model.leftArm.zRot, -0.25F);
            return;
        }
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        DarrenheartEntity held = DarrenheartEntity.clientHeld(player.getId());
        boolean carrying = held != null && !held.dissolving()
                && player.getMainHandItem().isEmpty();
        boolean wielding = player.getMainHandItem().getItem() instanceof DarrenheartItem
                && !player.isUsingItem();

        // ready pose, left alone while an attack swing is playing
        if (((carrying && held.charge() <= 0) || wielding) && model.attackTime <= 0) {
            // Keeps 35% of the animated swing and lifts the arm by 0.45 rad.
            arm.xRot = arm.xRot * 0.35f - 0.45f;
            arm.yRot = right ? -0.12f : 0.12f;
            return;
        }
        if (!carrying) return;
        float c = held.charge();
        if (c <= 0) return;
        ModelPart off = right ? model.leftArm : model.rightArm;
        // Full blend at charge 1/3: charge 0.1 gives 0.3.
        float blend = Math.min(1.0F, c * 3.0F);
        // The arm rises further with charge, reaching -3.05 at charge 1.
        arm.xRot = Mth.lerp(blend, arm.xRot, -2.75F - 0.3F * c);
        arm.yRot = Mth.lerp(blend, arm.yRot, right ? -0.15F : 0.15F);
        arm.zRot = Mth.lerp(blend, arm.zRot, right ? 0.1F : -0.1F);
        off.xRot = Mth.lerp(blend, off.xRot, -0.9F);
        off.yRot = Mth.lerp(blend, off.yRot, right ? 0.3F : -0.3F);
    }
}
