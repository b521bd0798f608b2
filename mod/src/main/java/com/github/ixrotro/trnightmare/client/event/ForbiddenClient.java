/*
 * Keeps one charge per user plus lists of blooms and impacts from server packets. Each frame after
 * particles, it also scans every rendered living entity for the core damage effect. handle maps
 * kind 0 to start or replace a charge, 1 to cancel it, 2 to cancel it and queue a bloom, and 3 to
 * queue an impact. The render handler draws hearts first and returns early only when nothing is
 * queued and no heart was drawn. It then expires and draws charges, blooms and impacts in the
 * user's palette from SpellCosmeticsClient, shrinking or fading effects owned by the first-person
 * viewer.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.ForbiddenFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Forbidden magic visuals: the charge aura around casters, the core damage
 * heart on affected entities, blooms and impacts.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ForbiddenClient {
    /** Charge size before per-entity scaling. */
    private static final float CHARGE_SIZE = 0.75F;
    /**
     * Base sizes, multiplied by entity height / 1.8 where they are drawn (IMPACT_SIZE is used as
     * is).
     */
    private static final float CORE_HEART_SIZE = 0.24F;
    private static final float BLOOM_SIZE = 1.4F;
    private static final float IMPACT_SIZE = 1.5F;

    private record Fx(ForbiddenFxPacket packet, long born) {
    }

    /**
     * Keyed by user id, so a new kind 0 packet restarts that user's charge.
     */
    private static final Map<Integer, Fx> CHARGES = new HashMap<>();
    private static final List<Fx> BLOOMS = new ArrayList<>();
    private static final List<Fx> IMPACTS = new ArrayList<>();

    private ForbiddenClient() {
    }

    public static void handle(ForbiddenFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> CHARGES.put(packet.userId(), new Fx(packet, now));
            case 1 -> CHARGES.remove(packet.userId());
            case 2 -> {
                CHARGES.remove(packet.userId());
                BLOOMS.add(new Fx(packet, now));
            }
            case 3 -> IMPACTS.add(new Fx(packet, now));
            default -> {
                // unknown kinds ignored
            }
        }
    }

    /**
     * Whether the user is the camera entity viewed in first person.
     */
    private static boolean firstPerson(Minecraft mc, Entity user) {
        // Also true for whatever other entity the camera is attached to, while the view is first
        // person.
        return user == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * A point in front of the user's eyes, off to their right and a little
     * below; entities in dragon form use the mouth position instead.
     */
    private static Vec3 palm(LivingEntity user, float partial) {
        Vec3 mouth = DragonFormCast.mouth(user, partial);
        if (mouth != null) {
            return mouth;
        }
        Vec3 look = user.getViewVector(partial);
        float yaw = Mth.lerp(partial, user.yBodyRotO, user.yBodyRot) * Mth.DEG_TO_RAD;
        float scale = user.getBbHeight() / 1.8F;
        // This is the negated left vector. For example, yaw 0 gives (-1, 0, 0), the right side
        // when facing +Z, and it is scaled to 0.30 × scale.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0D, -Mth.sin(yaw)).scale(0.30D * scale);
        // The palm sits 0.7 along the look direction from the eyes, shifted right and 0.42 down,
        // all scaled by height.
        return user.getEyePosition(partial)
                .add(look.scale(0.7D * scale))
                .add(right)
                .add(0.0D, -0.42D * scale, 0.0D);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            CHARGES.clear();
            BLOOMS.clear();
            IMPACTS.clear();
            return;
        }
        // The effect holder must be bound before it can be looked up.
        if (!NightmareMobEffects.CORE_DAMAGE.isBound()) {
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Entities with core damage show a heart on their chest, except the
        // first-person viewer.
        boolean drew = !CHARGES.isEmpty() || !BLOOMS.isEmpty() || !IMPACTS.isEmpty();
        // drew starts true when any queue is non-empty, and any heart also sets it, so the builder
        // is emitted even when only hearts exist.
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity living) || firstPerson(mc, living)) {
                continue;
            }
            MobEffectInstance core = living.getEffect(NightmareMobEffects.CORE_DAMAGE);
            // Skips entities without the effect, or whose finite duration has already run out.
            if (core == null || !core.isInfiniteDuration() && core.getDuration() <= 0) {
                continue;
            }
            float scale = living.getBbHeight() / 1.8F;
            // Hearts fade linearly over the last 10 ticks. For example, duration 5 with partial
            // 0.5 gives 0.45, and an infinite effect stays at 1.
            float fade = core.isInfiniteDuration() ? 1.0F : Mth.clamp((core.getDuration() - partial) / 10.0F, 0.0F, 1.0F);
            Vec3 pos = living.getPosition(partial);
            Vec3 chest = pos.add(0.0D, living.getBbHeight() * 0.68D, 0.0D);
            // Push it out to the body's surface on the side facing the camera.
            Vec3 toward = new Vec3(camPos.x - chest.x, 0.0D, camPos.z - chest.z);
            // If the camera is almost straight above the chest, the horizontal direction cannot be
            // normalized, so the heart stays at the body's center.
            if (toward.lengthSqr() > 1.0E-6D) {
                // Moves the heart half the body width plus 0.05 × scale toward the camera.
                chest = chest.add(toward.normalize().scale(living.getBbWidth() * 0.5D + 0.05D * scale));
            }
            // Using tickCount gives each heart its own animation clock.
            vfx.time(living.tickCount + partial).effects()
                    .coreDamageHeart(chest, CORE_HEART_SIZE * scale, fade);
            drew = true;
        }
        if (!drew) {
            return;
        }

        // Charges: drop expired ones and those whose user is gone or dead.
        CHARGES.values().removeIf(fx -> now - fx.born() > fx.packet().life() + 40
                || !(level.getEntity(fx.packet().userId()) instanceof LivingEntity user) || !user.isAlive());
        // A charge expires 40 ticks after its life ends. For example, life 20 is removed once its
        // age passes 60.
        for (Fx fx : CHARGES.values()) {
            if (!(level.getEntity(fx.packet().userId()) instanceof LivingEntity user)) {
                continue;
            }
            float age = (now - fx.born()) + partial;
            // Max(1, …) avoids dividing by zero when life is 0 or negative. For example, life 20
            // at age 10 gives a charge of 0.5.
            float charge = Mth.clamp(age / Math.max(1, fx.packet().life()), 0.0F, 1.0F);
            float scale = user.getBbHeight() / 1.8F;
            boolean own = firstPerson(mc, user);
            int[] pal = SpellCosmeticsClient.forbidden(user.getId());
            Vec3 feet = user.getPosition(partial);
            Vec3 look = user.getViewVector(partial);
            // The aura fades in over 20 ticks and drops to 35% for the first-person viewer. The
            // charge shrinks to 45% for that viewer.
            vfx.time(now + partial)
                    .seed(fx.packet().seed())
                    .effects()
                    .forbiddenAura(feet, look, Math.min(1.0F, age / 20.0F) * (own ? 0.35F : 1.0F),
                            user.getBbHeight() * 1.6F, pal)
                    .forbiddenCharge(palm(user, partial), charge, CHARGE_SIZE * scale * (own ? 0.45F : 1.0F), pal);
        }

        // Blooms last 16 ticks. An unloaded user counts as not first person, and the palette is
        // still looked up by id.
        BLOOMS.removeIf(fx -> now - fx.born() > 16.0F);
        for (Fx fx : BLOOMS) {
            ForbiddenFxPacket p = fx.packet();
            Entity user = level.getEntity(p.userId());
            boolean own = user != null && firstPerson(mc, user);
            vfx.time(now + partial).seed(p.seed()).effects().forbiddenBloom(p.pos(), p.dir(),
                    (now - fx.born()) + partial, BLOOM_SIZE * (own ? 0.6F : 1.0F),
                    own ? 0.4F : 1.0F, SpellCosmeticsClient.forbidden(p.userId()));
        }
        // Impacts last 34 ticks, and they are drawn the same way whether or not the viewer is in
        // first person.
        IMPACTS.removeIf(fx -> now - fx.born() > 34.0F);
        for (Fx fx : IMPACTS) {
            ForbiddenFxPacket p = fx.packet();
            vfx.time(now + partial).seed(p.seed()).effects().forbiddenImpact(p.pos(), p.dir(),
                    (now - fx.born()) + partial, IMPACT_SIZE, SpellCosmeticsClient.forbidden(p.userId()));
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
