package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy.ChiseForms;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Chise-form presentation: while a form is held, the first-person hand and the
 * vanilla player model are hidden and the form is drawn in the player's place,
 * growing in when put on and fading out when released.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ChiseFormClient {
    private ChiseFormClient() {}

    /** Materialize duration in ticks. */
    private static final float GROW_TICKS = 10f;

    /** Dissolve duration in ticks. */
    private static final float FADE_TICKS = 10f;

    /** Entity id → form and the time it was put on or released. */
    private record Shown(ChiseForms.Form form, long at) {}

    /** Entity id → form currently held, and when it was put on. */
    private static final Map<Integer, Shown> STARTED = new ConcurrentHashMap<>();

    /** Entity id → form being put away, and when the release happened — so the
     *  dissolve can still play after the form has ended. */
    private static final Map<Integer, Shown> ENDED = new ConcurrentHashMap<>();

    private static final float DARK_TICKS = 30f;

    /** Smoothed curl amount per player (lerped toward the block probe
     *  each frame so it never pops). */
    private static final Map<Integer, Float> CURLS = new ConcurrentHashMap<>();

    /** Feet-to-block distance the block probe examines. */
    private static final double CURL_RANGE = 6.0;

    /**
     * {@code form} is a {@link ChiseForms.Form} ordinal; any value outside the
     * ordinals ends the current form, which then fades out.
     */
    public static void set(int entityId, int form) {
        Minecraft mc = Minecraft.getInstance();
        // With no level the time is 0, so a form set then counts as put on long ago: it is fully
        // grown and its dark phase has already passed.
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        var forms = ChiseForms.Form.values();
        if (form < 0 || form >= forms.length) {
            // Ending with no form held does nothing. Otherwise the held form moves to ENDED so it
            // can dissolve.
            Shown was = STARTED.remove(entityId);
            if (was != null) ENDED.put(entityId, new Shown(was.form(), now));
            return;
        }
        STARTED.put(entityId, new Shown(forms[form], now));
        // Putting a form on cancels any dissolve still playing.
        ENDED.remove(entityId);
    }

    /** The curl amount: 1 close to the ground, easing to 0 as the ground falls
     *  away beneath the player. Probes blocks down the player's column; lerped
     *  so changes ease in and out. */
    private static float curlFor(Player player, float pt) {
        double feet = player.getPosition(pt).y;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double gap = CURL_RANGE;
        // This checks seven blocks, from the feet block down to six below. If none is solid, the
        // gap stays 6 and the target is 0.
        for (int d = 0; d <= (int) CURL_RANGE; d++) {
            pos.set(player.getBlockX(), Mth.floor(feet) - d, player.getBlockZ());
            VoxelShape shape = player.level().getBlockState(pos).getCollisionShape(player.level(), pos);
            if (!shape.isEmpty()) {
                // The gap runs from the feet to the top of the collision shape and is never
                // negative.
                gap = Math.max(0, feet - (pos.getY() + shape.max(Direction.Axis.Y)));
                break;
            }
        }
        // Full curl within half a block of the ground, none at six blocks up.
        float target = 1f - Mth.clamp((float) ((gap - 0.5) / 5.5), 0f, 1f);
        // A gap of 3.25 gives 1 - (3.25 - 0.5) / 5.5 = 0.5. The curl moves 8% of the way toward
        // the target per call, once per rendered frame, and a player's first call starts at the
        // target.
        float curl = Mth.lerp(0.08f, CURLS.getOrDefault(player.getId(), target), target);
        CURLS.put(player.getId(), curl);
        return curl;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STARTED.clear();
        ENDED.clear();
        CURLS.clear();
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a held form hides the hand; during the dissolve the hand shows again.
        if (mc.player != null && STARTED.containsKey(mc.player.getId())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        int id = player.getId();
        Shown started = STARTED.get(id);
        Shown ended = ENDED.get(id);
        if (started == null && ended == null) return;

        // Fade-in (materialize) / fade-out (dissolve) for this cast.
        float partial = event.getPartialTick();
        float grow;
        ChiseForms.Form form;
        // While dissolving this stays 1000, so dark works out to 0.
        float startedAt = 1000f;
        if (started != null) {
            form = started.form();
            float age = (player.level().getGameTime() - started.at()) + partial;
            startedAt = age;
            // Five ticks after the form is put on, grow is 0.5.
            grow = Mth.clamp(age / GROW_TICKS, 0f, 1f);
            // Only a held form cancels this, so the vanilla model is drawn again under the
            // dissolve.
            event.setCanceled(true); // hide the vanilla model
        } else {
            form = ended.form();
            float age = (player.level().getGameTime() - ended.at()) + partial;
            grow = 1f - Mth.clamp(age / FADE_TICKS, 0f, 1f);
            if (grow <= 0f) {
                // ENDED entries are removed only here, once a render finds the fade done, or on
                // logout.
                ENDED.remove(id);
                return;
            }
        }
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().subtract(player.getPosition(partial));
        double speed = player.getDeltaMovement().length();
        // Above 0.08 blocks per tick the form faces the full gaze, including pitch. Slower
        // movement uses a level heading from yaw alone.
        Vec3 forward = speed > 0.08
                ? player.getViewVector(partial)
                : net.minecraft.world.phys.Vec3.directionFromRotation(0f, player.getViewYRot(partial));
        // Animation clock from the player's tick count.
        float t = player.tickCount + partial;
        // 0.25 blocks per tick gives 0.5, and 0.5 or more gives 1.
        float move = (float) Mth.clamp(speed / 0.5, 0.0, 1.0);
        // Dim the effects with the light level at the player rather than drawing full-bright.
        float bright = 0.35f + 0.65f * Mth.clamp(
                Math.max(net.minecraft.client.renderer.LightTexture.block(event.getPackedLight()),
                        net.minecraft.client.renderer.LightTexture.sky(event.getPackedLight())) / 15f,
                0f, 1f);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        if (form == ChiseForms.Form.PHOENIX) {
            // The phoenix takes raw speed capped at 1 and does not use the light level.
            VFXHelper.Firing.sleighPhoenix(layers, null, cam, forward, t,
                    (float) Math.min(1.0, speed), grow,
                    (float) SleighBeggyConfig.get().phoenixSize, id);
        } else {
            // The red dragon sweeps from dark to light over DARK_TICKS from the cast.
            float dark = form == ChiseForms.Form.RED_DRAGON
                    ? 1f - Mth.clamp(startedAt / DARK_TICKS, 0f, 1f) : 0f;
            // This takes the clamped move amount and the light-based brightness, which runs from
            // 0.35 at light 0 to 1 at light 15.
            VFXHelper.Firing.sleighRedDragon(layers, null, cam, forward, t, move,
                    curlFor(player, partial),
                    grow, dark, form == ChiseForms.Form.ASTRAL,
                    bright, id);
        }
        layers.emit(event.getMultiBufferSource(), event.getPoseStack().last().pose());
    }
}
