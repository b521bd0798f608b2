/*
 * Camera math for a player riding a dragon. mount is the shared test used here and by the event
 * hooks. offset picks a target point from the dragon's interpolated skeleton according to view
 * mode and role. It then ray-casts blocks from base to that point and returns the result relative
 * to base. extraDistance scales a ride distance from DragonFlight by the dragon's render scale.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.DragonFlight;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 骑乘 {@link WildDragonEntity} 时的镜头计算（客户端）：相机偏移点（带方块射线防穿模）与第三人称额外距离。
 */
public final class DragonRideCamera {
    /** horns() 取此值表示无角。 */
    private static final int HORNS_NONE = 5;

    private DragonRideCamera() {
    }

    /** 实体当前所骑的龙；未骑龙时为 null。 */
    public static @Nullable WildDragonEntity mount(Entity entity) {
        return entity.getVehicle() instanceof WildDragonEntity dragon ? dragon : null;
    }

    /**
     * 相机相对 base 的偏移；未骑龙时为 null。
     * 第一人称：驾驶者取龙头处的驾驶点，乘客取 base 上方；第三人称正面取前枢轴，背面取胸部骨骼的后枢轴。
     * 目标点被方块挡住时收回到碰撞点前 0.3 格。
     */
    @Nullable
    public static Vec3 offset(Player player, boolean detached, boolean reverse, float partial, Vec3 base) {
        WildDragonEntity dragon = mount(player);
        if (dragon == null) {
            return null;
        }
        Vec3[] spine = dragon.skeleton(partial);
        double s = dragon.renderScale();
        // A dragon flagged as flying but touching the ground is treated as grounded for the back
        // pivot and ride distance.
        boolean flying = dragon.isFlying() && !dragon.onGround();
        Vec3 target;
        if (!detached) {
            // Only the controlling passenger gets the head-mounted pilot point. Other riders sit
            // 1.6 × render scale above base.
            target = dragon.getControllingPassenger() == player
                    ? DragonFlight.pilotPoint(spine[0], player.getViewVector(partial), s, dragon.horns() != HORNS_NONE)
                    : base.add(0.0, 1.6 * s, 0.0);
        } else if (reverse) {
            target = DragonFlight.frontPivot(spine[1], s);
        } else {
            // Index 5 of the skeleton array is used both as the spine point and as the radius
            // lookup for the back pivot.
            int chest = 5;
            target = DragonFlight.backPivot(spine[chest], AbstractTrWingedDragonBossEntity.radius(chest), s, flying);
        }
        // The ray uses visual block shapes and ignores fluids, so the camera may sit inside water
        // but not inside solid geometry.
        ClipContext clip = new ClipContext(base, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        BlockHitResult hit = player.level().clip(clip);
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 toward = target.subtract(base);
            // The camera stops 0.3 short of the hit. A hit 2.0 from base leaves room 1.7, and a
            // hit within 0.3 clamps room to 0, putting the camera at base.
            double room = Math.max(0.0, hit.getLocation().distanceTo(base) - 0.3);
            // A near-zero offset is not normalized, since normalizing a zero vector gives no
            // usable direction.
            target = toward.lengthSqr() < 1e-06 ? base : base.add(toward.normalize().scale(room));
        }
        return target.subtract(base);
    }

    /** 骑龙第三人称的额外相机距离，随渲染缩放、视角方向、飞行状态与速度变化。 */
    public static float extraDistance(WildDragonEntity dragon, boolean reverse) {
        boolean flying = dragon.isFlying() && !dragon.onGround();
        // The DragonFlight distance is multiplied by renderScale, so a dragon rendered at scale 2
        // doubles the extra distance.
        return (float) (dragon.renderScale() * DragonFlight.rideDistance(reverse, flying, dragon.anim.speed));
    }
}
