package com.github.ixrotro.trnightmare.client.golemancy;

import com.github.ixrotro.trnightmare.ability.skill.extra.GolemancerSkill;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.GolemancerConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Golemancer Sight, the client overlay: outline colours and floating labels for
 * the local player's own constructs while their Sight is on.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GolemSightClient {

    /** The outline colour of a dormant construct, a gray. */
    private static final int DORMANT_RGB = 0x707078;

    /**
     * Starts at a value no game time reaches in practice, so the first call always asks
     * GolemancerSkill.
     */
    private static long checkedAt = Long.MIN_VALUE;
    private static boolean active;

    private GolemSightClient() {
    }

    /**
     * True while the local player is the one with Sight on. The result is cached
     * once per game tick.
     */
    private static boolean active(Player viewer) {
        var mc = Minecraft.getInstance();
        // Any other player, or no level, answers false without touching the cache, so the cache
        // only ever holds the local player's state.
        if (viewer != mc.player || mc.level == null) return false;
        long t = mc.level.getGameTime();
        if (t != checkedAt) {
            checkedAt = t;
            active = GolemancerSkill.sightOn(viewer);
        }
        return active;
    }

    /** True if this construct should be drawn when the Sight toggle is on. */
    private static boolean shown(Player viewer, AbstractConstructEntity c) {
        // Range is floored at one block, so a zero or negative config still shows a construct
        // right next to the viewer. It is compared squared to skip a square root: sightRange 0
        // gives r 1 and a limit of 1.
        double r = Math.max(1.0, GolemancerConfig.get().sightRange);
        return c.isAlive() && !c.isSplit() && c.isOwnedBy(viewer)
                && c.distanceToSqr(viewer) <= r * r;
    }

    // ------------------------------------------------------------------ outlines

    /**
     * The outline colour for an entity, or -1 to leave it alone.
     */
    public static int color(Player viewer, Entity entity) {
        // Only a live, whole construct that the viewer owns and that is within range is
        // recoloured, and only while Sight is on.
        if (entity instanceof AbstractConstructEntity c && active(viewer) && shown(viewer, c)) {
            // Dormant constructs show gray instead of their tier colour.
            return c.isDormant() ? DORMANT_RGB : c.tier().rgb();
        }
        // -1 means no override. A real colour here is a 24-bit RGB value, so it is never negative.
        return -1;
    }

    // ----------------------------------------------------------------- labels

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Labels are drawn once per frame, at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var viewer = mc.player;
        if (level == null || viewer == null || !active(viewer)) return;

        double r = Math.max(1.0, GolemancerConfig.get().sightRange);
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Font font = mc.font;
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        boolean any = false;

        // The inflated box is a cube prefilter. shown() then applies the spherical distance limit
        // and the ownership checks.
        for (AbstractConstructEntity c : level.getEntitiesOfClass(
                AbstractConstructEntity.class, viewer.getBoundingBox().inflate(r),
                e -> shown(viewer, e))) {
            if (c == mc.getCameraEntity()) continue; // no label on the construct we are viewing from

            // Interpolated position, so the label does not jitter between ticks. It sits 0.6
            // blocks above the top of the bounding box.
            Vec3 pos = c.getPosition(pt).add(0, c.getBbHeight() + 0.6, 0);
            PoseStack pose = new PoseStack();
            pose.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
            pose.mulPose(event.getCamera().rotation()); // always face the camera

            // Grow with distance so a far construct's label stays readable.
            float scale = 0.025F * (float) Math.max(1.0, Math.sqrt(pos.distanceTo(cam)) * 0.35);
            // Negative Y flips the text upright, since font coordinates grow downward.
            pose.scale(scale, -scale, scale);

            Matrix4f matrix = pose.last().pose();
            Component name = Component.empty()
                    .append(c.getDisplayName())
                    .append(Component.literal("  "))
                    .append(c.tier().displayName());
            Component hp = Component.translatable("trnightmare.golemancer.sight.stats",
                    String.format(Locale.ROOT, "%.0f", c.getHealth()),
                    String.format(Locale.ROOT, "%.0f", c.getMaxHealth()),
                    String.format(Locale.ROOT, "%.0f", c.charge()),
                    String.format(Locale.ROOT, "%.0f", c.maxCharge()))
                    .withStyle(c.isDormant() ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA);

            // Black at alpha 0x40, a faint backdrop. The light value is full block and sky light,
            // so the text is never darkened by the scene.
            int backdrop = 0x40000000;
            int light = 0xF000F0;
            // Each line is centred by shifting left half its width. The name sits 10 units above
            // the stats line.
            font.drawInBatch(name, -font.width(name) / 2f, -10, 0xFFFFFFFF, false, matrix,
                    buffers, Font.DisplayMode.SEE_THROUGH, backdrop, light);
            font.drawInBatch(hp, -font.width(hp) / 2f, 0, 0xFFFFFFFF, false, matrix,
                    buffers, Font.DisplayMode.SEE_THROUGH, backdrop, light);
            any = true;
        }
        // The shared buffers are flushed only when at least one label was queued.
        if (any) buffers.endBatch();
    }
}
