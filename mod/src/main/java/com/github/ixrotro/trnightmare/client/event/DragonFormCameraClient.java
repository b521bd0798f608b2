/*
 * Client-only event hooks for the dragon form and for riding a dragon. The arm hook cancels
 * vanilla first-person arm rendering whenever the player's dragon form is shown. The
 * camera-distance hook first checks whether the camera entity is riding a dragon and, if so, adds
 * the ride distance from DragonRideCamera. Otherwise it adds a distance scaled by the form's size
 * for a player whose form is shown. firstPerson is a standalone query that tells whether a given
 * player is the camera entity and is being viewed in first person.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Dragon 变形视角 + 骑龙镜头（客户端）。
 *
 * <p>骑龙时的相机距离交给 {@link DragonRideCamera} 计算；本类负责接线：变形显示时隐藏原版第一人称手臂，
 * 并按身形拉长第三人称相机距离（只增不减）。
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DragonFormCameraClient {

    private DragonFormCameraClient() {
    }

    /** 变形显示时隐藏原版第一人称手臂。 */
    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        if (DragonFormState.shown(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    /** 相机距离额外拉长（只增不减）：骑龙交 {@link DragonRideCamera} 算，变形按身形算。 */
    @SubscribeEvent
    public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        Entity entity = event.getCamera().getEntity();

        // Riding is checked before the form, and the early return below keeps a player who is both
        // riding and transformed from getting both extras added.
        WildDragonEntity mount = DragonRideCamera.mount(entity);
        if (mount != null) {
            // Only the front-facing third-person view counts as reverse, so back-view third person
            // passes false.
            boolean reverse = Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_FRONT;
            event.setDistance(event.getDistance() + DragonRideCamera.extraDistance(mount, reverse));
            return;
        }

        if (!(entity instanceof Player player)) {
            return;
        }
        if (!DragonFormState.shown(player)) {
            return;
        }
        DragonFormState.Spec spec = DragonFormState.spec(player);
        // The product comes from the form size, the player's scale and DISTANCE_PER_SIZE, so size
        // 2 at scale 1.0 adds 2 × 1.0 × 3.2 = 6.4 blocks.
        float extra = spec.size() * player.getScale() * DISTANCE_PER_SIZE;
        event.setDistance(event.getDistance() + extra);
    }

    /** 该玩家是否为当前相机实体且处于第一人称。 */
    public static boolean firstPerson(Player player) {
        Minecraft mc = Minecraft.getInstance();
        // The player must be the camera entity, so a player being spectated by someone else never
        // counts as first person here.
        return player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** 每单位身形（size × scale）增加的相机距离。 */
    private static final float DISTANCE_PER_SIZE = 3.2f;
}
